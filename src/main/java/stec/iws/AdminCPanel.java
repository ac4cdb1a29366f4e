package stec.iws;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * The control panel: the start page of the administration, with links to its pages.
 */
public class AdminCPanel {

    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    protected static void show(AdminContext context) throws ServletException, IOException {

        // The template /admin/cpanel.html is sent as read, with no %...% placeholder replaced.
        context.setSection("cpanel");
        AdminUtils.sendPage(context, Utils.getItem(context.templatePath));

    }

}
