/*
 * Sends a monitor event as an email. processEvent reads the mail server (default mail) and the
 * required recipient address from the handler's settings, then formats a one-line message from the
 * event time, severity and description. It sends that message through a Mailer that is closed
 * afterwards, with any close error ignored.
 */
package stec.iws;

import java.util.Date;

import stec.net.Mailer;
import stec.net.Message;
import stec.util.LocalStrings;

public class EMailMonitorEventHandler extends MonitorEventHandler {

    private static final String COPYRIGHT = 
    "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    private static LocalStrings localStrings = new LocalStrings("stec.iws.LocalStrings");

    public EMailMonitorEventHandler() {
        super();
    }

    public void processEvent(long timestamp, String severity, String description) throws Exception {
        Object prop = settings.get("email_server");
		String server;
		
		if (prop == null)
			server = "mail";
        else
			server = ((String[])prop)[0];

		prop = settings.get("email_address");

		// A missing address fails before any mail connection is opened.
		if (prop == null)
			throw new Exception(localStrings.getLocalString("err.was_not_specified",
                                         "monitor_event_handler_email_address"));
		
		String address = ((String[])prop)[0];
		String subject = localStrings.getLocalString("msg.email_monitor_event_handler_subject");
		StringBuffer message = new StringBuffer();

		// The body reads as [time]: severity: description, with the time in Date's default text
		// form.
		message.append("[");
		message.append(new Date(timestamp).toString());
		message.append("]: ");
		message.append(severity);
		message.append(": ");
		message.append(description);

		Mailer mailer = null;

		try {
			mailer = new Mailer(server);
			mailer.send(new Message("eMail Monitor Event Handler", address, subject, message.toString()));
		}
		finally {
			if (mailer != null)
				try {
					mailer.close();
				}
				catch (Exception e) {}
		}
    }
}
