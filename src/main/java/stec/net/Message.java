package stec.net;

// A mail message: sender, recipient, subject and a plain text body.

public class Message {

    private static final String COPYRIGHT =
    "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    String from;
    String to;
    String subject;
    String body;

    /**
     * The fields go into the envelope and headers as given, with no encoding.
     */
    public Message(String from, String to, String subject, String body) {
        this.from = from;
        this.to = to;
        this.subject = subject;
        this.body = body;
    }
}
