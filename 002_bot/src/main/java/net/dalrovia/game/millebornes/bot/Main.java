/*
 * Entry point that only prints "done"; the bots are launched from MultiBot's own main instead.
 */
package net.dalrovia.game.millebornes.bot;

public class Main {

    public static void main(String[] args) {
        System.out.println("done");
    }
}
