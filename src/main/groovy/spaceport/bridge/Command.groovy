/*
 * Reports to the terminal and asks it for input. Messages may carry the tags [GREEN] [YELLOW]
 * [MAGENTA] [RED] [RESET], which become terminal colours when a terminal is attached and are
 * dropped otherwise.
 */
package spaceport.bridge

class Command {

    private static final Map<String, String> COLOURS = [GREEN: '32', YELLOW: '33', MAGENTA: '35', RED: '31', RESET: '0']

    static boolean isInteractive() {
        System.console() != null
    }

    private static String paint(String message) {
        message.replaceAll(/\[(GREEN|YELLOW|MAGENTA|RED|RESET)\]/) { all, tag -> isInteractive() ? "\u001B[${COLOURS[tag]}m" : '' }
    }

    static void success(String message) {
        println paint('[GREEN]' + message + '[RESET]')
    }

    static void error(String message) {
        System.err.println paint('[RED]' + message + '[RESET]')
    }

    static void debug(String message) {
        println paint(message)
    }

    static String promptInput(String prompt) {
        System.console().readLine(prompt)
    }

    static String promptPasswordInput(String prompt) {
        new String(System.console().readPassword(prompt))
    }
}
