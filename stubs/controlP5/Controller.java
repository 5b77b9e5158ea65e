// Stand-in for the ControlP5 GUI library: what its Button and Slider share.
package controlP5;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import processing.core.PApplet;
import processing.event.MouseEvent;

abstract class Controller<T extends Controller<T>> {

  final ControlP5 cp5;
  final String name;
  float x;
  float y;
  int w;
  int h;
  float value;

  Controller(ControlP5 cp5, String name) {
    this.cp5 = cp5;
    this.name = name;
  }

  public T setPosition(float x, float y) {
    this.x = x;
    this.y = y;
    return self();
  }

  public T setSize(int w, int h) {
    this.w = w;
    this.h = h;
    return self();
  }

  public T setValue(float value) {
    this.value = value;
    return self();
  }

  @SuppressWarnings("unchecked")
  T self() {
    return (T) this;
  }

  boolean inside(MouseEvent event) {
    return event.getX() >= x && event.getX() < x + w && event.getY() >= y && event.getY() < y + h;
  }

  // Calls the sketch's public method of this controller's name with the value.
  void broadcast() {
    // The stub calls only a public one-argument method named after the controller, passing an int
    // or a float. ControlP5 also sends a ControlEvent to the sketch's controlEvent method, which
    // this stub never calls.
    for (Method method : cp5.app.getClass().getMethods()) {
      if (method.getName().equals(name) && method.getParameterCount() == 1) {
        Object argument = method.getParameterTypes()[0] == int.class ? (Object) (int) value : (Object) value;
        try {
          method.invoke(cp5.app, argument);
        } catch (IllegalAccessException | InvocationTargetException e) {
          throw new RuntimeException("controlP5: " + name + "(" + argument + ") failed", e);
        }
        return;
      }
    }
  }

  abstract void draw(PApplet app);

  abstract void mouseEvent(MouseEvent event);

}
