/*
 * Drives one live CarLearning sketch from JUnit: the sketch is started once, and a Frames object
 * registered for the sketch's draw event runs work that tests queue on the animation thread.
 * afterFrame hands a task to that queue and blocks for its result, so tests read and set the car,
 * network and pixels without racing the draw loop. Mouse input is posted as events and given two
 * frames to take effect. Helpers read the track points by reflection and pin the network weights
 * to fixed values, so outputs, motion and training can be worked out by hand. All tests share one
 * sketch and car, so each test first sets the state it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.MouseEvent;

// The sketch runs in its own window (under Xvfb), as CarLearning.main starts it; mouse input goes
// through postEvent, as a user's would.
public class CarLearningTest {

  /**
   * Created once and started in start(); every test works on this same instance, so state one test
   * leaves behind, such as car position or weights, carries into whichever test JUnit runs next.
   */
  static final CarLearning sketch = new CarLearning();
  static final Frames frames = new Frames();

  // Runs one task a frame on the sketch's thread, after the frame is drawn and its events handled.
  public static class Frames {
    /**
     * Filled from the JUnit thread and drained on the sketch thread, hence a concurrent queue.
     */
    final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

    public void draw() {
      // Only one task is taken per frame, so frames(n) spans at least n frames and queued tasks
      // run in the order they were added.
      Runnable task = tasks.poll();
      if (task != null) {
        task.run();
      }
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    // Registered before the sketch starts, so the queue is served from the first frame drawn.
    sketch.registerMethod("draw", frames);
    PApplet.runSketch(new String[] {"CarLearning"}, sketch);
    // Blocks until a first frame has been drawn, so every test starts after setup has run and the
    // first pixels exist.
    afterFrame(() -> null);
  }

  static <T> T afterFrame(Callable<T> call) throws Exception {
    FutureTask<T> task = new FutureTask<T>(call);
    frames.tasks.add(task);
    // An assertion that fails inside the task comes back from get wrapped in an
    // ExecutionException, so it still fails the test. If the sketch stops drawing, a
    // TimeoutException is thrown after 20 seconds.
    return task.get(20, TimeUnit.SECONDS);
  }

  static void frames(int count) throws Exception {
    for (int i = 0; i < count; i++) {
      afterFrame(() -> null);
    }
  }

  static void mouse(int action, int x, int y) throws Exception {
    // No native event, no modifiers, left button, click count 1. postEvent only queues the event
    // for the sketch thread, so one frame lets it be handled and the second lets its result be
    // drawn.
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1));
    frames(2);
  }

  static void click(int x, int y) throws Exception {
    mouse(MouseEvent.PRESS, x, y);
    mouse(MouseEvent.RELEASE, x, y);
  }

  /**
   * MapPoints is private to Map, so it is read by reflection. An index past the list's end throws.
   */
  static PVector trackPoint(int i) throws Exception {
    Field points = CarLearning.Map.class.getDeclaredField("MapPoints");
    points.setAccessible(true);
    return (PVector) ((ArrayList<?>) points.get(sketch.gameMap)).get(i);
  }

  /**
   * Hidden-layer weights come first, then output-layer weights, neuron by neuron, so tests can
   * check every weight in one loop.
   */
  static ArrayList<Float> weights() {
    ArrayList<Float> all = new ArrayList<Float>();
    for (CarLearning.Neuron[] layer : new CarLearning.Neuron[][] {sketch.neuralnet.hidden_layer, sketch.neuralnet.output_layer}) {
      for (CarLearning.Neuron neuron : layer) {
        for (float weight : neuron.weights) {
          all.add(weight);
        }
      }
    }
    return all;
  }

  /**
   * Each hidden neuron gets two weights, one per input, and each output neuron three, one per
   * hidden neuron, matching the 2-3-2 shape asserted in the first test.
   */
  static void setWeights(float hidden, float left, float right) {
    for (CarLearning.Neuron neuron : sketch.neuralnet.hidden_layer) {
      neuron.weights = new float[] {hidden, hidden};
    }
    sketch.neuralnet.output_layer[0].weights = new float[] {left, left, left};
    sketch.neuralnet.output_layer[1].weights = new float[] {right, right, right};
  }

  /**
   * Signed angle from one heading to another, wrapped into -PI..PI: from 3.0 to -3.0 gives
   * atan2(sin(-6), cos(-6)) ≈ 0.283 rather than -6.
   */
  static float turn(float from, float to) {
    return PApplet.atan2(PApplet.sin(to - from), PApplet.cos(to - from));
  }

  @Test
  public void startShowsGamePaneTrackAndNetworkPane() throws Exception {
    // The 1300-wide window is split into a 520-wide game pane and a 780-wide network pane.
    assertEquals(1300, sketch.width);
    assertEquals(600, sketch.height);
    assertEquals(520, sketch.gameW);
    assertEquals(780, sketch.networkW);
    assertEquals(2, sketch.neuralnet.input_layer.length);
    assertEquals(3, sketch.neuralnet.hidden_layer.length);
    assertEquals(2, sketch.neuralnet.output_layer.length);
    // A track point should be white and the pane's centre, inside the ring, the grey background.
    // Both are read straight from pixels, at index x + y * width.
    PVector onTrack = trackPoint(4);
    assertEquals(sketch.color(255), sketch.pixels[(int) onTrack.x + (int) onTrack.y * sketch.width]);
    assertEquals(sketch.color(100), sketch.pixels[sketch.gameW / 2 + sketch.gameH / 2 * sketch.width]);
    // get() is called on the sketch thread, after a full frame has been drawn.
    afterFrame(() -> {
      assertEquals(sketch.color(100), sketch.get(sketch.gameW - 2, sketch.gameH - 2));
      assertEquals(sketch.color(0), sketch.get(sketch.width - 2, sketch.height - 2));
      // The steering wheel, whose spoke never points left.
      assertEquals(sketch.color(255), sketch.get(sketch.width - 72, sketch.height / 2));
      return null;
    });
  }

  @Test
  public void carDrivesSeesOffTrackAndTheNetworkSteersItLeft() throws Exception {
    CarLearning.Car car = sketch.gameCar;
    PVector start = new PVector(sketch.gameW / 2, sketch.gameH / 2);
    // The setup runs on the sketch thread, so no frame moves the car while it is half set. The
    // heading is read before any steering.
    float heading = afterFrame(() -> {
      // Inside the ring of track, so both eyes are off it: the hidden layer gets 2 and the left output fires.
      car.position.set(start);
      car.speed = 0.2f;
      // With both eyes at -1, each hidden neuron sums -1·-1 twice = 2. Output 0 then sees three
      // equal hidden outputs at weight 1, and output 1 sees weight 0.
      setWeights(-1, 1, 0);
      return car.rotation.heading();
    });
    // With the frame that ran the setup and the frame that runs the checks, the car has driven ten
    // frames.
    frames(9);
    afterFrame(() -> {
      // Ten frames have moved the car at 0.2 on a bend.
      assertEquals(-1, car.eyeA, 0);
      assertEquals(-1, car.eyeB, 0);
      // Every hidden neuron has the same weights and inputs, so neuron 0 stands for all three.
      float hidden = sketch.lookupSigmoid(2);
      assertEquals(hidden, sketch.neuralnet.hidden_layer[0].output, 0);
      assertEquals(sketch.lookupSigmoid(3 * hidden), sketch.neuralnet.output_layer[0].output, 0);
      // All weights are 0, so the sum is 0 and the sigmoid, which follows tanh, gives exactly 0.
      assertEquals(0, sketch.neuralnet.output_layer[1].output, 0);
      // Only output 0 fires, and over these frames the heading must drop by more than 0.2 radians.
      assertTrue(turn(heading, car.rotation.heading()) < -0.2f);
      assertEquals(car.rotation.heading(), car.velocity.heading(), 1e-4f);
      float moved = PVector.dist(start, car.position);
      // Ten frames at 0.2 cover at most 2.0 along the path. The straight-line distance on a bend
      // is a little shorter, so it must fall between 1.9 and 2.0 plus rounding slack.
      assertTrue(moved > 1.9f && moved <= 2.0001f);
      return null;
    });
  }

  @Test
  public void pressedCarTurnsBlueFollowsTheMouseAndDoesNotTurn() throws Exception {
    CarLearning.Car car = sketch.gameCar;
    afterFrame(() -> {
      car.position.set(200, 150);
      // These weights would steer the car left, so an unchanged heading later shows that dragging
      // stops the steering.
      setWeights(-1, 1, 0);
      return null;
    });
    mouse(MouseEvent.PRESS, 230, 150);
    // The heading is read after the press, as the reference the drag must not change.
    float heading = afterFrame(() -> car.rotation.heading());
    mouse(MouseEvent.DRAG, 260, 170);
    afterFrame(() -> {
      assertEquals(260, car.x(), 0);
      assertEquals(170, car.y(), 0);
      assertTrue(car.draging);
      assertEquals(heading, car.rotation.heading(), 0);
      assertEquals(sketch.color(0, 116, 217), sketch.get(260, 170));
      return null;
    });
    mouse(MouseEvent.RELEASE, 260, 170);
    // One frame after release, the car is no longer at the drop point, so driving has resumed.
    assertTrue(afterFrame(() -> !car.draging && PVector.dist(car.position, new PVector(260, 170)) > 0));
  }

  @Test
  public void pressInAWeightBoxSetsThatWeightFromTheMouseX() throws Exception {
    CarLearning.Neuron input = sketch.neuralnet.input_layer[0];
    CarLearning.Neuron hidden = sketch.neuralnet.hidden_layer[1];
    // Rebuilds a weight box's left and top edges: 30% of the way along the link from input 0 to
    // hidden 1, offset by the network pane's origin (gameW, gameH / 4), then 27 px left and 7 px
    // up.
    float left = sketch.gameW + input.x + (hidden.x - input.x) * 0.3f - 27;
    float top = sketch.gameH / 4 + input.y + (hidden.y - input.y) * 0.3f - 7;
    // A point 44 px into the box, rounded to a whole pixel.
    int x = PApplet.round(left + 44);
    mouse(MouseEvent.PRESS, x, PApplet.round(top + 7));
    mouse(MouseEvent.RELEASE, x, PApplet.round(top + 7));
    // The weight is the mouse's offset across a 55 px box mapped onto -1..1. 44 px gives 44 / 55 *
    // 2 - 1 = 0.6. The rounded x is used, so half a pixel of rounding does not fail the check.
    assertEquals((x - left) / 55 * 2 - 1, hidden.weights[0], 1e-4f);
  }

  @Test
  public void zeroAllButtonZeroesEveryWeight() throws Exception {
    afterFrame(() -> {
      setWeights(0.5f, 0.5f, 0.5f);
      return null;
    });
    // Clicks the button at (gameW + 45, 30) on the network pane.
    click(sketch.gameW + 45, 30);
    for (float weight : weights()) {
      assertEquals(0, weight, 0);
    }
  }

  @Test
  public void randomiseButtonGivesEveryWeightANewValue() throws Exception {
    afterFrame(() -> {
      setWeights(0, 0, 0);
      return null;
    });
    click(sketch.gameW + 45, 60);
    for (float weight : weights()) {
      // Starting from all zeros, each weight must change and must stay within -1..1.
      assertTrue(weight != 0 && weight >= -1 && weight <= 1);
    }
  }

  @Test
  public void speedSliderSetsHowFarTheCarMovesEachFrame() throws Exception {
    CarLearning.Car car = sketch.gameCar;
    afterFrame(() -> {
      car.position.set(sketch.gameW / 2, sketch.gameH / 2);
      return null;
    });
    // The press and the drag both set the slider, and the last one, at x = 57, decides the value.
    mouse(MouseEvent.PRESS, 45, 30);
    mouse(MouseEvent.DRAG, 57, 30);
    mouse(MouseEvent.RELEASE, 57, 30);
    // This value is the one x = 57 gives if the slider spans 50 px from x = 20 over 0.2 to 5: 0.2
    // + 37 / 50 * 4.8 = 3.752.
    float speed = 0.2f + 37 / 50f * 4.8f;
    assertEquals(speed, car.speed, 1e-4f);
    PVector before = afterFrame(() -> car.position.copy());
    // One frame later, the car must have moved exactly speed pixels.
    assertEquals(speed, afterFrame(() -> PVector.dist(before, car.position)), 1e-3f);
  }

  @Test
  public void trainingMovesWeightsTowardTheDesiredOutputAndPassesTheErrorBack() {
    // These neurons are built directly and never joined to the sketch's network, so this test runs
    // on the JUnit thread.
    CarLearning.Neuron a = sketch.new Neuron(new PVector());
    CarLearning.Neuron b = sketch.new Neuron(new PVector());
    a.output = 1;
    b.output = 0.5f;
    CarLearning.Neuron neuron = sketch.new Neuron(new CarLearning.Neuron[] {a, b}, new PVector());
    neuron.weights = new float[] {0.25f, 0.5f};
    neuron.respond();
    float output = neuron.output;
    neuron.setError(1);
    neuron.train();
    // The expected change is error (1 - output), times tanh's slope (1 - output)(1 + output),
    // times the rate. The second weight changes by half of that, because its input is 0.5.
    float delta = (1 - output) * (1 + output) * (1 - output) * sketch.LEARNING_RATE;
    assertEquals(0.25f + delta, neuron.weights[0], 1e-6f);
    assertEquals(0.5f + 0.5f * delta, neuron.weights[1], 1e-6f);
    // Each input is expected to receive the error times its weight before training: 0.25 and 0.5.
    assertEquals(0.25f * (1 - output), a.error, 1e-6f);
    assertEquals(0.5f * (1 - output), b.error, 1e-6f);
    // getStrength is expected to give the index of the largest weight and that weight. When every
    // weight is negative, it gives 0 and 0.
    float[] strongest = neuron.getStrength();
    assertEquals(1, strongest[0], 0);
    assertEquals(neuron.weights[1], strongest[1], 0);
    neuron.weights = new float[] {-0.5f, -0.25f};
    strongest = neuron.getStrength();
    assertEquals(0, strongest[0], 0);
    assertEquals(0, strongest[1], 0);
  }

  @Test
  public void sigmoidTableGivesTanhAndClampsAtBothEnds() {
    // Samples from -4.9 up to about 4.2 in steps of 0.7 must lie within 0.05 of tanh.
    for (float x = -4.9f; x < 4.9f; x += 0.7f) {
      assertEquals(Math.tanh(x), sketch.lookupSigmoid(x), 0.05);
    }
    // Inputs far out of range are clamped: below to tanh(-5) and above to tanh(4.95).
    assertEquals(Math.tanh(-5), sketch.lookupSigmoid(-100), 1e-6);
    assertEquals(Math.tanh(4.95), sketch.lookupSigmoid(100), 1e-6);
  }

  @Test
  public void screenWrapWaitsARadiusPastEachEdgeOfTheGamePane() {
    CarLearning.Car car = sketch.gameCar;
    // Wrapping waits 5 px past each edge: x 525 (gameW + 5) stays, 526 jumps to -5, and -6 jumps
    // to 525.
    assertEquals(525, car.screenWrap(new PVector(525, 10)).x, 0);
    assertEquals(-5, car.screenWrap(new PVector(526, 10)).x, 0);
    assertEquals(525, car.screenWrap(new PVector(-6, 10)).x, 0);
    // The vertical edges sit at 0 and 600: y 606 jumps to -5, and -6 jumps to 605.
    assertEquals(-5, car.screenWrap(new PVector(10, 606)).y, 0);
    assertEquals(605, car.screenWrap(new PVector(10, -6)).y, 0);
  }

  @Test
  public void visionReadsTrackOffTrackAndOutsideThePixels() throws Exception {
    CarLearning.Car car = sketch.gameCar;
    assertEquals(1, car.vision(trackPoint(0)), 0);
    assertEquals(-1, car.vision(new PVector(sketch.gameW / 2, sketch.gameH / 2)), 0);
    // Points outside the pixel array, at y = height or y = -1, read as -1 (off track) instead of
    // throwing.
    assertEquals(-1, car.vision(new PVector(10, sketch.height)), 0);
    assertEquals(-1, car.vision(new PVector(10, -1)), 0);
  }
}
