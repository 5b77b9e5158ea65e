// Stand-in for the ControlP5 GUI library, which no registry reachable here serves. It holds only
// what CarLearning calls: buttons and a slider, drawn over each frame and worked by the mouse.
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.event.MouseEvent;

public class ControlP5 {

  final PApplet app;
  private final ArrayList<Controller<?>> controllers = new ArrayList<Controller<?>>();

  public ControlP5(PApplet app) {
    this.app = app;
    // Only draw and mouse events are registered here. ControlP5 itself also takes key events, and
    // this stub never does.
    app.registerMethod("draw", this);
    app.registerMethod("mouseEvent", this);
  }

  public Button addButton(String name) {
    Button button = new Button(this, name);
    controllers.add(button);
    return button;
  }

  public Slider addSlider(String name) {
    Slider slider = new Slider(this, name);
    controllers.add(slider);
    return slider;
  }

  // Called by the sketch after each draw().
  public void draw() {
    app.pushMatrix();
    app.pushStyle();
    app.resetMatrix();
    app.stroke(255);
    app.strokeWeight(1);
    for (Controller<?> controller : controllers) {
      controller.draw(app);
    }
    app.popStyle();
    app.popMatrix();
  }

  // Called by the sketch for each mouse event.
  public void mouseEvent(MouseEvent event) {
    for (Controller<?> controller : controllers) {
      controller.mouseEvent(event);
    }
  }

}
