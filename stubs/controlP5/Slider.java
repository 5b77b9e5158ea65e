// Stand-in for the ControlP5 GUI library: a slider that hands its value to the sketch's method of its name.
package controlP5;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class Slider extends Controller<Slider> {

  private float min;
  private float max;

  /**
   * min and max stay 0 until setRange is called, unlike ControlP5, whose sliders default to 0–100.
   */
  Slider(ControlP5 cp5, String name) {
    super(cp5, name);
  }

  public Slider setRange(float min, float max) {
    this.min = min;
    this.max = max;
    return this;
  }

  @Override
  public Slider setValue(float value) {
    super.setValue(value);
    broadcast();
    return this;
  }

  void draw(PApplet app) {
    app.fill(0xFF002D5A);
    app.rect(x, y, w, h);
    app.fill(0xFF0074D9);
    app.rect(x, y, PApplet.map(value, min, max, 0, w), h);
    app.fill(255);
    app.textAlign(PApplet.LEFT, PApplet.CENTER);
    app.text(name + " " + PApplet.nfc(value, 2), x + w + 5, y + h / 2f);
  }

  void mouseEvent(MouseEvent event) {
    if ((event.getAction() == MouseEvent.PRESS || event.getAction() == MouseEvent.DRAG) && inside(event)) {
      setValue(PApplet.map(event.getX() - x, 0, w, min, max));
    }
  }

}
