package javax.microedition.lcdui;

import java.util.Vector;

/** Presses commands as the device does; MicroEmulator keeps the lists and listeners package-private. */
public class UserInput {

    public static void press(Displayable screen, String label) {
        Vector commands = screen.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            // The first command with exactly this label is pressed; with none, an AssertionError
            // names the screen's title.
            if (command.getLabel().equals(label)) {
                press(screen, command);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    public static void press(Displayable screen, Command command) {
        // The listener runs on the calling thread.
        screen.getCommandListener().commandAction(command, screen);
    }

    /** Selects an item: its default command goes to its item listener. */
    public static void select(Item item) {
        item.getItemCommandListener().commandAction(item.defaultCommand, item);
    }
}
