package com.fennotro.security;

/**
 * Thrown to indicate a problem using the user stored information
 * component.
 */
public class USIException extends Exception {

        /** Contains the cause to the exception. */
        private Exception cause;

        /**
         * Constructs an <code>USIException</code> with no detail message.
         */
        public USIException() {
                super();
        }

        /**
         * Constructs an <code>USIException</code> with the specified
         * detail message.
         *
         * @param s the detail message.
         */
        public USIException(String s) {
                super(s);
        }

        /**
         * Constructs an <code>USIException</code> with the associated cause.
         *
         * @param e the associated cause.
         */
        public USIException(Exception e) {
                // The message is the cause's toString(). The cause goes only into the own field,
                // so getCause() stays null. A null e throws NullPointerException.
                super(e.toString());
                cause = e;
        }

        /**
         * Null unless built with the Exception constructor.
         */
        public Exception getUSICause() {
                return cause;
        }

}
