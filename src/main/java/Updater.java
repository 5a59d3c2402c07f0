/**
 * Runs the game's logic each frame and hears of screen, level and exit
 * events from GameScreen.
 */
public interface Updater extends Runnable
{
  void setScreen(int n);
  void setLevel(int n);
  void shutdown();
}
