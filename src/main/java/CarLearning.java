/*
 * Runs a Processing sketch where a car drives over a generated track drawn in the left pane while
 * a small feedforward network, drawn in the right pane, steers it. Each frame, the car moves and
 * samples two points ahead of it against a pixel snapshot of the track taken once at startup;
 * those two readings feed the network. The network's output neurons are shown, turned into a
 * smoothed steering angle and applied back to the car. Weights can be dragged with the mouse on
 * their boxes, or reset and randomised with buttons.
 */
import controlP5.Button;
import controlP5.ControlP5;
import controlP5.Slider;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

/**
 * A AI car moving around a track using a feedforward neural network.
 * Uses inputs from a simulated eye to detect edge of track relative to the car.
 * Outputs are lefward and rightward steering.
*/

public class CarLearning extends PApplet {

  //Gui
  ControlP5 cp5;

  Map gameMap;
  Car gameCar;
  Network neuralnet;

  //Dirty hacks to make rendering two screens easier.
  int gameH;
  /**
   * With the 1300x600 window from settings, gameW is floor(1300 * 0.4) = 520 and networkW is 780;
   * both panes span the full height of 600.
   */
  int gameW;
  int networkH;
  int networkW;
  
  public void setup() {

    gameH = height;
    gameW = floor(width * 0.4f);

    networkH = height;
    networkW = width - gameW;

    // The lookup table must be filled before the network first responds, or every neuron output
    // would read 0 from the empty table.
    setupSigmoid();
    gameMap = new Map(floor(gameW * 0.8f), floor(gameH * 0.8f));
    neuralnet = new Network(2,3,2);

    PVector position = new PVector(width/2, height/2);
    PVector direction = new PVector(1.f, 1.f);

    gameCar = new Car(
      position,
      direction,
      10.0f,
      3.f, // Speed
      1.0f // Speed damping
    );

    background(100);
    gameMap.draw();
    // Captures the pixels array once, with the track drawn over the grey background; Car.vision
    // reads this snapshot, so later frames, the car and the panel never affect what the eyes see.
    loadPixels();

    textSize(10);

    // ControlP5 calls the sketch method that shares each controller's name, so these controllers
    // call zeroAll, randomAll and speed below.
    cp5 = new ControlP5(this);
    cp5.addButton("zeroAll").setValue(0).setPosition(gameW + 20, 20).setSize(50, 20).setCaptionLabel("zero all");
    cp5.addButton("randomAll").setValue(100).setPosition(gameW + 20, 50).setSize(50, 20).setCaptionLabel("randomise");

    cp5.addSlider("speed").setPosition(20, 20).setRange(0.2f, 5).setSize(50, 20).setValue(3);

  }

  public void  zeroAll(int theValue) {
    neuralnet.zeroAll();
  }

  public void  randomAll(int theValue) {
    neuralnet.randomAll();
  }

  public void speed(float theValue) {
    gameCar.speed = theValue;
  }

  public void draw() {
    
    background(0);
    
    fill(100);
    rect(0,0,gameW,gameH);

    gameMap.draw();
    gameCar.draw();

    float[] vision = {
      gameCar.eyeA,
      gameCar.eyeB
    };

    // The order matters: gameCar.draw has just refreshed eyeA and eyeB, respond pushes them
    // through the layers, and display both draws the network and steers the car for the next
    // frame.
    neuralnet.respond(vision);
    neuralnet.display();

  }

  /**
   * Holds the car's motion state and its two eye readings; rotation tracks the heading used for
   * drawing and eye placement, separately from velocity.
   */
  class Car {

    PVector position = new PVector();
    PVector velocity = new PVector();
    PVector rotation = new PVector();

    float damper;
    float diameter;
    float speed;
    float radius;
    float eyeA;
    float eyeB;
  
    boolean draging;

    /**
     * normalize works in place on direction_p, so velocity shares that vector with the caller,
     * while rotation gets its own copy of the unit heading.
     */
    Car(PVector position_p, PVector direction_p, float diameter_p, float speed_p, float damper_p) {

      position = position_p;
      velocity = direction_p.normalize();
      damper = damper_p;
      rotation = velocity.copy();

      speed = speed_p;
      velocity.mult(speed_p);
      diameter = diameter_p;
      radius = diameter_p / 2.0f;

    }

    public void draw() {

      if(!dragNdrop()) {
        
        // Renormalising after the damper keeps the velocity's length equal to speed, so the slider
        // alone sets how far the car moves each frame.
        velocity.mult(damper);
        velocity.normalize();
        velocity.mult(speed);
        position.add(velocity);

        position = screenWrap(position);

      }

      pushStyle();
      pushMatrix();

      translate(position.x, position.y);
      rotate(rotation.heading());

      noStroke();
      triangle(diameter + 3, 0, -diameter, diameter, -diameter, -diameter);

      popMatrix();
      popStyle();

      //Eyes
      PVector eye1 = new PVector(20.0f, 10.0f);
      // Eyes sit 20 px ahead of the centre and 10 px either side, rotated with the heading and
      // then moved to the car's position.
      eye1.rotate(rotation.heading());
      eye1.add(position.copy());

      PVector eye2 = new PVector(20.0f, -10.0f);
      eye2.rotate(rotation.heading());
      eye2.add(position.copy());

      noStroke();
      ellipse(eye1.x,eye1.y,5.0f, 5.0f);
      this.eyeA = vision(eye2);
      
      ellipse(eye2.x,eye2.y,5.0f, 5.0f);
      this.eyeB = vision(eye1);

    }

    public void updateAngle(float theta) {

      if(!this.draging) {

        rotation.rotate(theta);
        velocity.rotate(theta);

      }

    }
  
    public float x() {
      return this.position.x;
    }

    public float y() {
      return this.position.y;
    }

    /**
     * Returns 1 when the snapshot pixel under pos is pure white, the track colour, and -1 for
     * anything else, including indices past the end of the array and index 0.
     */
    public float vision(PVector pos) {

      // Row-major index into pixels; for example the point (10, 2) maps to 10 + 2 * 1300 = 2610.
      int pixel = floor(pos.x) + floor(pos.y) * width;
      if(pixel >= width*height || pixel <= 0 || pixels[pixel] != color(255)) {
        return -1;
      }
      else {
        return 1;
      }
      
    }

    public void steerRight() {
      this.updateAngle(0.1f);
    }

    public void steerLeft() {
      this.updateAngle(-0.1f);
    }
  
  
    public void steer(float angle) {
      this.updateAngle(angle);
    }
  
    /**
     * The car grabs the mouse within 4 diameters (40 px for the default car); this also sets the
     * fill that the triangle and eyes use, and while the mouse is pressed nearby the car follows
     * it and skips normal motion.
     */
    public boolean dragNdrop() {

      if(dist(mouseX, mouseY, position.x, position.y) <= diameter * 4) {
        fill(0,116,217);
        if(mousePressed) {
          position.x = mouseX;
          position.y = mouseY;
          draging = true;
          return true;
        }
      }
      else {
        fill(0);
      }
      draging = false;
      return false;

    }

    /**
     * An axis wraps only once the car is fully off that edge; with gameW 520 and radius 5, x =
     * 525.1 becomes -5, and x = -5.1 becomes 525.
     */
    public PVector screenWrap(PVector pos) {

      if(pos.x > gameW+radius) {
        pos.x = 0 - radius;
      }
      if(pos.x < 0-radius) {
        pos.x = gameW + radius;
      }
      if(pos.y > gameH+radius) {
        pos.y = 0 - radius;
      }
      if(pos.y < 0-radius) {
        pos.y = gameH + radius;
      }
      return pos;

    }

  }

  /**
   * Builds a closed loop of track control points around the centre of the game pane and draws it
   * as a thick white curve.
   */
  public class Map {

    // Map is a list of points connected by curves.

    private ArrayList<PVector> MapPoints;

    int noPoints = 10;

    /**
     * Only w sets the size of the loop; each point lies on a circle of radius w * 0.4, jittered by
     * up to 40 px, e.g. w = 416 gives a radius between 126.4 and 206.4 px.
     */
    Map(int w, int h) {

      MapPoints = new ArrayList<PVector>();
      for(int i = 0; i < noPoints; i++) {
        float angle = TWO_PI / noPoints;
        angle *= i; 
        PVector point = new PVector(sin(angle), cos(angle));
        point.mult(w*0.4f + random(-40, 40));
        point.add(gameW/2, gameH/2);
        MapPoints.add(point);
      }

    }

    public void draw() {

      noFill();
      strokeWeight(50);
      stroke(255);
      beginShape();
      // curveVertex uses its first and last vertices only as control points, so the first point is
      // repeated at the start and the first two at the end to make the curve pass through every
      // stored point and close smoothly.
      PVector point = MapPoints.get(0);
      curveVertex(point.x, point.y);
      for(int i = 0; i < MapPoints.size(); i++) {
        point = MapPoints.get(i);
        curveVertex(point.x, point.y);
      }
      point = MapPoints.get(0);
      curveVertex(point.x, point.y);
      point = MapPoints.get(1);
      curveVertex(point.x, point.y);
      endShape(CLOSE);

    }

  }

  // A neural network is a series of connected neurons
  // With propagation of information in a feedforward manner through these
  // connections

  ArrayList connec = new ArrayList();
  ArrayList conStr = new ArrayList();

  // This class represents a network of neurons
  class Network {
    /**
     * Input neurons hold no weights; hidden and output neurons keep one weight per neuron in the
     * previous layer, in that layer's order.
     */
    Neuron [] input_layer;
    Neuron [] hidden_layer;
    Neuron [] output_layer;
    int w;
    int h;
    float wheelX = 0.f;
    float wheelY = 0.f;
    int bestIndex = 0;
    float steeringAverage = 0.f;

    /**
     * Layouts are relative to the panel origin set in display; with networkH 600, inputs sit at y
     * 0 and 300, hidden neurons at 0, 150 and 300, and outputs at 0 and 300.
     */
    Network(int inputs, int hidden, int outputs) {

      this.input_layer = new Neuron[inputs];
      this.hidden_layer = new Neuron[hidden];
      this.output_layer = new Neuron[outputs];

      for (int i=0; i<input_layer.length; i++) {
        // Positions are relative to the network pane
        PVector pos = new PVector(
          networkW * 0.15f,
          i * (networkH/2)
        );
        input_layer[i] = new Neuron(pos);
      }

      for (int j=0; j<hidden_layer.length; j++) {
        PVector pos = new PVector(
          networkW * 0.5f,
          j * (networkH/4)
        );
        hidden_layer[j] = new Neuron(input_layer, pos);
      }

      for (int k =0; k<output_layer.length; k++) {
        PVector pos = new PVector(
          networkW * 0.85f,
          k * (networkH/2)
        );
        output_layer[k] = new Neuron(hidden_layer, pos);
      }

      wheelX = networkW * 0.85f;
      wheelY = networkH / 2;

    }

    /**
     * Input neurons are given their outputs directly rather than computed; the inputs array must
     * hold at least as many values as there are input neurons, and layers are evaluated in order
     * so each reads up-to-date outputs from the one before.
     */
    public void respond(float [] inputs) {

      for (int i=0; i<input_layer.length; i++) {
        input_layer[i].output = inputs[i];
      }

      for (int j =0; j<hidden_layer.length; j++) {
        hidden_layer[j].respond();
      }

      for (int k =0; k<output_layer.length; k++) {
        output_layer[k].respond();
      }

    }

    public void zeroAll() {
      for (int i=0; i<hidden_layer.length; i++) {
        for (int j=0; j<input_layer.length; j++) {
          hidden_layer[i].weights[j] = 0.f;
        }
      }
      for (int i=0; i<output_layer.length; i++) {
        for (int j=0; j<hidden_layer.length; j++) {
          output_layer[i].weights[j] = 0.f;
        }
      }
    }

    public void randomAll() {

      for (int i=0; i<hidden_layer.length; i++) {
        for (int j=0; j<input_layer.length; j++) {
          hidden_layer[i].weights[j] = random(-1,1);
        }
      }
      for (int i=0; i<output_layer.length; i++) {
        for (int j=0; j<hidden_layer.length; j++) {
          output_layer[i].weights[j] = random(-1,1);
        }
      }

    }

    /**
     * Drawing also edits state: drawCon writes back any weight changed with the mouse, outputs
     * below zero are clamped to zero, and the resulting steering is applied to the car.
     */
    public void display() {

      pushMatrix();
      pushStyle();
      strokeWeight(1);
      // Shifts the origin to the left edge of the network pane, a quarter of the way down, which
      // weightDisplay undoes to compare against mouse coordinates.
      translate(gameW, gameH / 4);
      drawCon();

      // Iterate over the neural network architecture and display each layer and neuron.

      // Display input layer.
      for (int i=0; i<input_layer.length; i++) {
        pushMatrix();
        translate(input_layer[i].x, input_layer[i].y);
        input_layer[i].display();
        if(i % 2 == 0) {
          text("Left Eye", -50, 5);
        }
        else {
          text("Right Eye", -50, 5);
        }
        popMatrix();
      }

      // Display hidden layer.
      for (int j=0; j<hidden_layer.length; j++) {
        pushMatrix();
        translate(hidden_layer[j].x, hidden_layer[j].y);
        hidden_layer[j].display();
        popMatrix();
      }

      // Collect the output values and their shifted total.
      float [] resp = new float[output_layer.length];
      float respTotal = 0;
      for (int k =0; k<this.output_layer.length; k++) {
        resp[k] = output_layer[k].output;
        // Raw outputs lie in (-1, 1), so adding 1 makes each share positive; outputs 0.5 and -0.5
        // give shifted values 1.5 and 0.5 and labels of 75% and 25%.
        respTotal += resp[k] + 1;
      }

      float steering = 0.f;

      // Display output layer.
      for (int k =0; k<this.output_layer.length; k++) {
        pushMatrix();
        translate(this.output_layer[k].x, this.output_layer[k].y);

        // The clamp happens after resp was filled, so the percentages use unclamped values while
        // the steering uses clamped ones.
        if(output_layer[k].output < 0.f) {
          output_layer[k].output = 0.f;
        }

        output_layer[k].display();

        fill(255);
        text(nfc((resp[k] + 1) / respTotal * 100, 1) + "%", -2, output_layer[k].diameter + 10);

        // Steering calculation away from non-activated values
        float steerTemp = output_layer[k].output;
        textAlign(LEFT);
        if(k % 2 == 0) {
          // Even-indexed outputs steer left and odd ones right, each scaled down by 10.
          steering -= steerTemp / 10;
          text("Left", 30, 5);
        }
        else {
          steering += steerTemp / 10;
          text("Right", 30, 5);
        }
        textAlign(CENTER);

        popMatrix();

      }

      // Exponential smoothing: for outputs left 0.8 and right 0.2, steering is (0.02 - 0.08) / 2 =
      // -0.03, and from an average of 0 the new average is -0.012 radians.
      steering /= 2;
      steeringAverage *= 0.6f;
      steeringAverage += steering * 0.4f;
      gameCar.steer(steeringAverage);

      // Picks the largest raw output; the strict comparison leaves ties on the earlier index.
      float best = -1;
      for(int i = 0; i < resp.length; i++) {
        if(resp[i] > best) {
          best = resp[i];
          bestIndex = i;
        }
      }

      stroke(255,0,0);
      noFill();
      popStyle();
      popMatrix();

      //Steering Wheel Display
      pushMatrix();
      fill(255);
      translate(gameW + wheelX + 60, gameH / 2);
      rotate(steeringAverage*20);
      ellipse(0, 0, 50, 50);
      strokeWeight(2);
      stroke(0);
      line(0,0,25,0);
      popMatrix();

    }

    /**
     * Draws each connection with a thickness that grows exponentially with the weight's size, and
     * puts an editable weight box on it, 30% along from input to hidden and 60% along from hidden
     * to output.
     */
    public void drawCon() {

      for (int i=0; i<this.hidden_layer.length; i++) {
        for (int j=0; j<this.input_layer.length; j++) {
          float weight = hidden_layer[i].weights[j];
          stroke(255);
          // pow(10, |w|) / 10 gives 0.1 px at weight 0 and 1 px at weight ±1.
          strokeWeight(pow(10,abs(weight))/10);
          line(input_layer[j].x, input_layer[j].y, hidden_layer[i].x, hidden_layer[i].y);
          PVector midPoint = new PVector(hidden_layer[i].x - input_layer[j].x, hidden_layer[i].y - input_layer[j].y);
          midPoint.mult(0.3f);
          midPoint.add(input_layer[j].x, input_layer[j].y);
          
          hidden_layer[i].weights[j] = weightDisplay(midPoint.x, midPoint.y, weight);
        }
      }

      for(int i=0; i<output_layer.length; i++) {
        for(int j=0; j<hidden_layer.length; j++) {
          float weight = output_layer[i].weights[j];
          stroke(255);
          strokeWeight(pow(10,abs(weight))/10);
          line(hidden_layer[j].x, hidden_layer[j].y, output_layer[i].x, output_layer[i].y);
          PVector midPoint = new PVector(output_layer[i].x - hidden_layer[j].x, output_layer[i].y - hidden_layer[j].y);
          midPoint.mult(0.6f);
          midPoint.add(hidden_layer[j].x, hidden_layer[j].y);
          
          output_layer[i].weights[j] = weightDisplay(midPoint.x, midPoint.y, weight);
        }
      }

      strokeWeight(1);

    }

    public float weightDisplay(float x, float y, float weight) {

      noStroke();
      // The position of the boxes to represent weight values.
      int width = 55;
      int height = 15;
      // Centres the 55x15 box on the given point.
      y -= height/2;
      x -= width/2;

      pushMatrix();
      translate(x, y);

      // x and y adjusted to absolute values across the panes.
      x = x + gameW;
      // Converts the box corner into window coordinates using the same offset as the translate in
      // display, so it can be compared with mouseX and mouseY.
      y = y + gameH/4;

      // Default style for max or min values.
      fill(0,45,90);
      rect(0,0,width,height);

      // Pressing inside the box maps the horizontal position linearly onto [-1, 1]; clicking 41.25
      // px in sets 0.5, and the blue bar then fills map(0.5, -1, 1, 0, 55) = 41.25 px.
      if(mouseX > x && mouseX < x + width && mouseY > y && mouseY < y + height) {
        // Display the new value when the mouse is hovering over the weight value.
        if(mousePressed) {
          // Set the new weight value using mouse coordinates.
          weight = map(mouseX - x, 0, width, -1, 1);
        }
        fill(0,116,217);
        float length = map(weight, -1, 1, 0, width);

        rect(0,0,length,height);
      }

      // Print out the newly determined weight value.
      fill(255);
      text("w: "+nfc(weight, 2),5,0,45,15);

      popMatrix();

      return weight;

    }

  }

  // A basic neuron
  float LEARNING_RATE = 0.01f;
  /**
   * Neurons compute a tanh-shaped output from the weighted sum of their inputs' outputs, and keep
   * an error value for backpropagation.
   */
  class Neuron {
    // Each neuron contains a list of input neurons, and an output value
    Neuron [] inputs;
    float[] weights;
    float output;
    float error;
    float x;
    float y;
    float diameter = 30.0f;

    // This takes a list of input neurons, creates random
    // weights
    Neuron(Neuron [] p_inputs, PVector Pos) {
      x = Pos.x;
      y = Pos.y;
      inputs = new Neuron[p_inputs.length];
      weights = new float[p_inputs.length];
      this.error = 0;
      for(int i=0; i<inputs.length; i++) {
        inputs[i] = p_inputs[i];
        weights[i] = random(-1, 1); // Random initial weights
      }
    }

    /**
     * Input-layer constructor: inputs and weights stay null, so respond and train must not be
     * called on these neurons.
     */
    Neuron(PVector Pos) {
      this.error = 0;
      x = Pos.x;
      y = Pos.y;
    }

    // Process all inputs and calculate an output
    public void respond() {
      // Sums each input neuron's current output times its weight, then squashes the sum through
      // the lookup table into roughly (-1, 1).
      float input = 0;
      // Nueron responses are passed through a sigmoid curve

      for(int i=0; i<inputs.length; i++) {
        input += inputs[i].output * weights[i];
      }
      output = lookupSigmoid(input);
      error = 0;
    }

    public void setError(float desired) {
      error = desired - output;
    }

    /**
     * Adds weight * error into each input neuron's error before the weight itself changes, so the
     * error is passed back through the old weights; callers must set errors on a layer before it
     * trains and train layers from the output back.
     */
    public void train() {
     // Derivative of the activation can be calculated from output
     // d(g) = (1-g(x))*(1+g(x))
      float delta = (1-output)*(1+output)*error*LEARNING_RATE;
      for (int i=0; i<this.inputs.length; i++)
      {
        inputs[i].error += weights[i]*error;
        weights[i] += inputs[i].output*delta;
      }
    }
  
    public void display() {
      stroke(255);
      // Brightness goes from 127 at output 0 to 255 at output 1.
      fill(255 - 128 * (1 - output));
      ellipse(0, 0, diameter, diameter);
      fill(255);
      textAlign(CENTER);
      text(nfc(output,1), -2, -diameter);
    }

    /**
     * Returns {index, weight} of the largest positive weight, index stored as a float; with no
     * weight above 0 it returns {0, 0}.
     */
    public float[] getStrength() {
      float ind = 0.f;
      float str = 0.f;
      for(int i = 0; i < weights.length; i++) {
        if(weights[i] > str) {
          ind = i;
          str = weights[i];
        }
      }
      float[] result = { ind, str };
      return result;
    }

  }


  // Look up table for sigmoid function
  float [] g_sigmoid = new float[200];
  /**
   * 2 / (1 + e^(-2x)) - 1 equals tanh(x); entry i samples x = i / 20 - 5, covering -5 to 4.95 in
   * steps of 0.05.
   */
  public void setupSigmoid() {
    for (int i=0; i<200; i++)
    {
      float x = (i/20.0f) - 5.0f;
      g_sigmoid[i] = ((2/(1+exp(-2*x))) - 1);
    }
  }

  /**
   * Maps x back to a table index and clamps it, so x = 0 reads entry 100 (value 0) and any x at or
   * above 4.95 reads entry 199.
   */
  public float lookupSigmoid(float x) {
    // Return the nearest value
    return g_sigmoid[constrain(floor((x+5)*20),0,199)];
  }

  // Window size.
  public void settings() {
    size(1300, 600);
  }

  // Launches the sketch.
  static public void main(String[] passedArgs) {
    // Starts the sketch in full-screen present mode with a grey surround and no stop button; extra
    // command-line arguments are appended.
    String[] appletArgs = new String[] { "--present", "--window-color=#666666", "--hide-stop", "CarLearning" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
