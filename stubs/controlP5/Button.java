// Stand-in for the ControlP5 GUI library: a button that calls the sketch's method of its name.
package controlP5;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class Button extends Controller<Button> {

  private String caption;
  private boolean pressed;

  Button(ControlP5 cp5, String name) {
    super(cp5, name);
    caption = name;
  }

  public Button setCaptionLabel(String caption) {
    this.caption = caption;
    return this;
  }

  void draw(PApplet app) {
    app.fill(pressed ? 0xFF0074D9 : 0xFF002D5A);
    app.rect(x, y, w, h);
    app.fill(255);
    app.textAlign(PApplet.CENTER, PApplet.CENTER);
    app.text(caption, x + w / 2f, y + h / 2f);
  }

  // A press and a release inside the button make a click.
  void mouseEvent(MouseEvent event) {
    if (event.getAction() == MouseEvent.PRESS) {
      pressed = inside(event);
    } else if (event.getAction() == MouseEvent.RELEASE) {
      if (pressed && inside(event)) {
        broadcast();
      }
      pressed = false;
    }
  }

}
