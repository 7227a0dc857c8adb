/*
 * An IOException subtype with an optional message, so methods that declare IOException can throw
 * it.
 */
package net.dalrovia.tools;

import java.io.IOException;

public class NotSerialisableException extends IOException {
        public NotSerialisableException() {
                super();
        }
        public NotSerialisableException(String string) {
                super(string);
        }
}
