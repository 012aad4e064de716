package org.zoolu.c;

/**
 * Stand-in for the outside SIP/SDP library: a token parser over a string.
 */
public class n {
    private final String text;
    private int index;

    public n(String text) {
        this.text = text;
    }

    /**
     * The next whitespace-separated token, or "" at the end.
     */
    public String s() {
        while (index < text.length() && Character.isWhitespace(text.charAt(index)))
            index++;
        int start = index;
        while (index < text.length() && !Character.isWhitespace(text.charAt(index)))
            index++;
        return text.substring(start, index);
    }
}
