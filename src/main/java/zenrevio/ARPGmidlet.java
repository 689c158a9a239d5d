/*
 * Starts the game once: startApp creates a Game2 only on its first call, and the constructor
 * publishes the MIDlet through the static instance field.
 */
package zenrevio;

import javax.microedition.midlet.MIDlet;

public class ARPGmidlet extends MIDlet {
    
    static ARPGmidlet instance;
    private Game2 game;
   
    public ARPGmidlet() {
        instance = this;
    }

    @Override
     public void startApp() {
        if (game == null) {
            game = new Game2();
        }
    }
   
    @Override
    public void pauseApp() {
    }

     @Override
     public void destroyApp(boolean unconditional) {
     }
}
