package stec.iws;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import stec.lang.DString;
import stec.lang.QuickSortStringArray;
import stec.util.LocalStrings;

/**
 * This is the file system browser used in the server administration
 * pages.
 */

public class AdminFileSystem
{
  private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";
  private static LocalStrings strings = new LocalStrings
  ("stec.iws.LocalStrings");

  // This is what we search for in the template html file. This is the
  // position where we insert the items.
  private static final String LIST_TOKEN = "%list%";

  // The max length of the directory or file name. If the name is larger
  // than this, the name is abbreviated in the display.
  private final static int MAX_NAME_LENGTH = 40;

  // This is the core method used to render the directory listing.
  protected static void renderListing (AdminContext context)
    throws ServletException, IOException
  {

    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    // The overwrite and subdirectories choices are dropped so that the next dialog opened from
    // this listing starts unchecked. The dialogs treat an absent value as "n".
    t.remove ("overwrite");
    t.remove ("subdirectories");

    // first read the page template
    String html = Utils.getItem (context.templatePath);

    // replace error message
    html = DString.replace (html, "%error_message%",
      context.errorMessage.toString());

    // replace basedir
    Object obj = t.get ("basedir");
    if (obj == null) {
      // use the web server's root directory
      obj = iws.getBaseDirectory();
    }

    String basedir = (String) obj;
    // "/" keeps its slash, while "/home/" becomes "/home".
    if (basedir.length() > 1 && basedir.endsWith ("/")) {
      // remove trailing '/'
      basedir = basedir.substring (0, basedir.length() - 1);
    }

    // the page header shows the canonical path
    File curdir = new File (basedir);
    // Only the header uses the canonical path. Rows, keys and links use basedir as given.
    String canonical = curdir.getCanonicalPath();

    html = DString.replace (html, "%basedir%", AdminResources.encodeHtml (canonical));
    html = DString.replace (html, "%name%",
      AdminResources.encodeHtml (abbreviatePath (canonical)));

    // see if a text item must be opened
    obj = t.get ("filename");
    String open_item;
    if (obj == null) {
      open_item = "";
    }
    else {
      // get open item template
      String dl = Utils.getItem ("/admin/filesys_open.tf");

      // replace %filename%
      String filename = (String) obj;
      dl = DString.replace (dl, "%filename%", filename);

      // replace %basedir%
      dl = DString.replace (dl, "%basedir%", Utils.encodeURL (basedir));
      // %key% gets the plain file name without a flag character. That is why export uses the key
      // as is.
      dl = DString.replace (dl, "%key%", filename);

      // set open_item to the item template
      open_item = dl;

      // remove 'filename' from the Admin tree. This is so the file
      // isn't opened again when it is refreshed in the browser.
      t.remove ("filename");
    }
    html = DString.replace (html, "%open_item%", open_item);

    // Status and headers are set before the output stream is taken, since nothing set after the
    // response is committed reaches the client.
    context.response.setStatus (HttpServletResponse.SC_OK);
    context.response.setContentType ("text/html");
    context.response.setDateHeader ("Date", System.currentTimeMillis());
    ServletOutputStream out = context.response.getOutputStream();

    // The page is streamed in three parts: the template up to %list%, one row per entry, then the
    // rest after %list%. Without the token the whole template goes first and the rows follow it.
    int token_pos = html.indexOf (LIST_TOKEN);
    if (token_pos == -1) {
      // print the entire file if the %list% token isn't found
      out.print (html);
    }
    else {
      // print first portion of the file
      out.print (html.substring (0, token_pos));
    }
    // The page head is sent before the directory is read and rows are built.
    out.flush();

    // get directory item template
    String template = Utils.getItem ("/admin/filesys_item.tf");

    // retrieve the selected items from the Admin tree
    obj = t.get ("items");
    String[] special_items;
    if (obj == null) {
      special_items = null;
    }
    else {
      special_items = (String[]) obj;
    }

    // always display a parent directory item
    String key = "..";
    String dl = DString.replace (template, "%key%", key);
    dl = DString.replace (dl, "%basedir%", AdminResources.encodeHtml (basedir));
    dl = DString.replace (dl, "%name%", "..");
    dl = DString.replace (dl, "%size%", "&nbsp;");
    dl = DString.replace (dl, "%type%", "&nbsp;");
    dl = DString.replace (dl, "%modified%", "&nbsp;");
    dl = DString.replace (dl, "%link%", "");
    if (containsString (special_items, key)) {
      dl = DString.replace (dl, "%checked%", "CHECKED");
    }
    else {
      // uncheck
      dl = DString.replace (dl, "%checked%", "");
    }
    out.print (dl);

    // now list the current directory

    // retrieve the files within the directory
    String filelist[] = curdir.list();

    // list() gives null when curdir is not a readable directory. Then only the parent entry, and
    // on Windows the roots, are shown.
    if (filelist != null && filelist.length > 0) {
      // the array is not empty
      String sorted_files[] = new QuickSortStringArray().sortIgnoreCase
        (filelist);

      for (int i=0; sorted_files != null && i<sorted_files.length; i++) {
        // Each listed key carries a one-character flag: "I" for an entry of the current directory
        // and "D" for a root directory. Only the parent entry is a bare "..". Code acting on a
        // selection checks for ".." first, then reads the flag and strips it with substring(1).
        key = "I" + sorted_files[i];
        dl = DString.replace (template, "%key%", key);
        dl = DString.replace (dl, "%basedir%", AdminResources.encodeHtml (basedir));
        dl = DString.replace (dl, "%name%", abbreviatePath(sorted_files[i]));

        File fn = new File (curdir, sorted_files[i]);
        // Directories get no size and no link. A file's link is its own name.
        if (fn.isDirectory()) {
          dl = DString.replace (dl, "%size%", "&nbsp;");
          dl = DString.replace (dl, "%type%", "DIR");
          dl = DString.replace (dl, "%link%", "");
        }
        else {
          dl = DString.replace (dl, "%type%", "&nbsp;");
          dl = DString.replace (dl, "%size%", String.valueOf (fn.length()));
          dl = DString.replace (dl, "%link%", sorted_files[i]);
        }
        dl = DString.replace (dl, "%modified%",
          formatDate (new Date (fn.lastModified())));

        if (containsString (special_items, key)) {
          // check
          dl = DString.replace (dl, "%checked%", "CHECKED");
        }
        else {
          // uncheck
          dl = DString.replace (dl, "%checked%", "");
        }
        out.print (dl);
      }
    }


    // The '\\' separator is the test for Windows.
    if (File.separatorChar == '\\') {
      // List the root directories. This only applies to Windows.
      // The return value will be null if the jvm is older than
      // version 1.2
      File[] roots = listRoots (curdir);

      if (roots != null) {
        for (int i=0; i<roots.length; i++) {
          String rootdir = roots[i].toString();
          key = "D" + rootdir;
          dl = DString.replace (template, "%key%", key);
          dl = DString.replace (dl, "%basedir%", AdminResources.encodeHtml (basedir));
          dl = DString.replace (dl, "%name%", rootdir);
          dl = DString.replace (dl, "%size%", "&nbsp;");
          dl = DString.replace (dl, "%type%", "DRV");
          dl = DString.replace (dl, "%modified%", "&nbsp;");
          dl = DString.replace (dl, "%link%", "");

          if (containsString (special_items, key)) {
            // check
            dl = DString.replace (dl, "%checked%", "CHECKED");
          }
          else {
            // uncheck
            dl = DString.replace (dl, "%checked%", "");
          }
          out.print (dl);
        }
      }
    }

    // now output the rest of the file after the %list% token
    if (token_pos != -1) {
      out.print (html.substring (token_pos + LIST_TOKEN.length()));
    }

    // now remove the items from the Admin tree
    t.remove ("items");
    t.remove ("nbasedir");
  }


  protected static void handleCreate (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    context.command = AdminUtils.getCommand (context);
    if (context.command == null) {
      // the default is ok
      context.command = "ok";
    }

    if (context.command.equals ("help")) {
      AdminUtils.showHelp (context, "filesys", "#create");
    }
    else if (context.command.equals ("cancel")) {
      // return to directory listing
      returnToListing (context);
    }
    else if (context.command.equals ("ok")) {
      boolean ok = createDirectory (context);
      if (ok) {
        // created directory successfully, so return to directory listing
        returnToListing (context);
      }
      else {
        // unable to create directory, so show form again
        showCreateForm (context);
      }
    }
    else {
      // Any other command redisplays the form without acting.
      showCreateForm (context);
    }
  }


  protected static void handleUpload (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    context.command = AdminUtils.getCommand (context);
    if (context.command == null) {
      // the default is ok
      context.command = "ok";
    }

    if (context.command.equals ("help")) {
      AdminUtils.showHelp (context, "filesys", "#upload");
    }
    else if (context.command.equals ("cancel")) {
      // return to directory listing
      returnToListing (context);
    }
    else if (context.command.equals ("ok")) {
      boolean ok = uploadFile (context);
      if (ok) {
        // uploaded file successfully, so return to directory listing
        returnToListing (context);
      }
      else {
        // unable to upload file, so show form again
        showUploadForm (context);
      }
    }
    else {
      showUploadForm (context);
    }
  }


  protected static void handleDelete (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    context.command = AdminUtils.getCommand (context);
    // With no command the default is "yes", so a request without one deletes the selected items.
    if (context.command == null) {
      // the default is yes
      context.command = "yes";
    }

    if (context.command.equals ("help")) {
      AdminUtils.showHelp (context, "filesys", "#delete");
    }
    else if (context.command.equals ("no")) {
      // return to directory listing
      returnToListing (context);
    }
    else if (context.command.equals ("yes")) {
      boolean ok = deleteItems (context);
      if (ok) {
        // deleted items successfully, so return to directory listing
        returnToListing (context);
      }
      else {
        // unable to delete items, so show confirm dialog again
        showDeleteConfirm (context);
      }
    }
    else {
      showDeleteConfirm (context);
    }
  }


  protected static void handleCopy (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    context.command = AdminUtils.getCommand (context);
    // A missing command refreshes the dialog. That copies the overwrite and subdirectories values
    // from the request into the Admin tree before redrawing.
    if (context.command == null) {
      // the default is refresh
      context.command = "refresh";
    }

    if (context.command.equals ("refresh")) {
      prepareTransfer (context, "copy");
      showCopyForm (context);
    }
    else if (context.command.equals ("open")) {
      selectDestination (context);
      showCopyForm (context);
    }
    else if (context.command.equals ("help")) {
      AdminUtils.showHelp (context, "filesys", "#copy");
    }
    else if (context.command.equals ("cancel")) {
      // return to directory listing
      returnToListing (context);
    }
    else if (context.command.equals ("ok")) {
      boolean ok = copyItems (context);
      if (ok) {
        // return to directory listing
        returnToListing (context);
      }
      else {
        // unable to copy, so show copy dialog again
        showCopyForm (context);
      }
    }
    else {
      showCopyForm (context);
    }
  }


  protected static void handleMove (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    context.command = AdminUtils.getCommand (context);
    if (context.command == null) {
      // the default is refresh
      context.command = "refresh";
    }

    if (context.command.equals ("refresh")) {
      prepareTransfer (context, "move");
      showMoveForm (context);
    }
    else if (context.command.equals ("open")) {
      selectDestination (context);
      showMoveForm (context);
    }
    else if (context.command.equals ("help")) {
      AdminUtils.showHelp (context, "filesys", "#move");
    }
    else if (context.command.equals ("cancel")) {
      // return to directory listing
      returnToListing (context);
    }
    else if (context.command.equals ("ok")) {
      boolean ok = moveItems (context);
      if (ok) {
        // return to directory listing
        returnToListing (context);
      }
      else {
        // unable to move, so show move dialog again
        showMoveForm (context);
      }
    }
    else {
      showMoveForm (context);
    }
  }


  protected static void handleRename (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    context.command = AdminUtils.getCommand (context);
    if (context.command == null) {
      // the default is ok
      context.command = "ok";
    }

    if (context.command.equals ("help")) {
      AdminUtils.showHelp (context, "filesys", "#rename");
    }
    else if (context.command.equals ("cancel")) {
      // return to directory listing
      returnToListing (context);
    }
    else if (context.command.equals ("ok")) {
      boolean ok = renameItem (context);
      if (ok) {
        // renamed item successfully, so return to directory listing
        returnToListing (context);
      }
      else {
        // unable to rename item, so show form again
        showRenameForm (context);
      }
    }
    else {
      showRenameForm (context);
    }
  }


  // This examines the 'command' value within the parameter list and
  // runs the corresponding function.
  protected static void dispatch (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    context.command = AdminUtils.getCommand (context);
    if (context.command == null) {
      // the default is refresh
      context.command = "refresh";
    }

    // check if any items were selected
    storeSelectedItems (context);

    // Selected items were stored before dispatch, so a dialog submitted later (delete confirm,
    // rename, copy, move) still finds them in the Admin tree even though its form no longer sends
    // the checkboxes.
    if (context.command.equals ("open")) {
      // open one item
      if (validateSelection (context, 1, true)) {
        // open item
        openItem (context);
        // openItem has changed basedir or set "filename" in the tree, and renderListing reads
        // that. finishRequest follows only a valid open.
        renderListing (context);
        AdminUtils.finishRequest (context);
      }
      else {
        // invalid selection, so simply refresh
        renderListing (context);
      }
    }
    else if (context.command.equals ("refresh")) {
      // it is ok if nothing was selected
      validateSelection (context, 0, true);
      renderListing (context);
    }
    else if (context.command.equals ("export")) {
      // The key for export comes from the open-item template, which fills %key% with the plain
      // file name, so no flag character is stripped here.
      sendFile (context);
    }
    else if (context.command.equals ("create")) {
      // it is ok if nothing was selected
      if (validateSelection (context, 0, true)) {
        showCreateForm (context);
      }
      else {
        renderListing (context);
      }
    }
    else if (context.command.equals ("delete")) {
      // at least one item must be selected
      if (validateSelection (context, -1, false)) {
        showDeleteConfirm (context);
      }
      else {
        renderListing (context);
      }
    }
    else if (context.command.equals ("upload")) {
      // it is ok if nothing was selected
      if (validateSelection (context, 0, true)) {
        showUploadForm (context);
      }
      else {
        renderListing (context);
      }
    }
    else if (context.command.equals ("rename")) {
      // exactly one item must be selected
      if (validateSelection (context, 1, false)) {
        showRenameForm (context);
      }
      else {
        renderListing (context);
      }
    }
    else if (context.command.equals ("move")) {
      // at least one item must be selected
      if (validateSelection (context, -1, false)) {
        showMoveForm (context);
      }
      else {
        renderListing (context);
      }
    }
    else if (context.command.equals ("copy")) {
      // at least one item must be selected
      if (validateSelection (context, -1, false)) {
        showCopyForm (context);
      }
      else {
        renderListing (context);
      }
    }
    else if (context.command.equals ("help")) {
      AdminUtils.showPageHelp (context);
    }
    else if (context.command.equals ("save")) {
      AdminUtils.saveChanges (context);

      // Pending changes are cleared after they are saved, so leaving the panel does not keep them.
      AdminUtils.clearChanges (context.changes);

      // exit to adminstration control panel
      AdminCPanel.show (context);
    }
    else if (context.command.equals ("cancel")) {
      // just clear changes
      AdminUtils.clearChanges (context.changes);

      // exit to adminstration control panel
      AdminCPanel.show (context);
    }
    else {
      renderListing (context);
    }
  }


  private static void showCreateForm (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    // first read the entry template file
    String html = Utils.getItem ("/admin/filesys_entry.html");

    // replace error message
    html = DString.replace (html, "%error_message%",
      context.errorMessage.toString());

    // set the basedir
    html = DString.replace (html, "%basedir%", AdminResources.encodeHtml (String.valueOf (t.get ("basedir"))));

    // set the operation and message
    html = DString.replace (html, "%operation%", "create");
    html = DString.replace (html, "%message%", "");

    // replace field name
    html = DString.replace (html, "%field_name%", "Directory Name");

    // replace value, which is the directory name
    Object o = t.get ("value");
    if (o == null) {
      // use empty string as default value
      o = "";
    }
    html = DString.replace (html, "%value%", (String) o);

    // write out result
    AdminUtils.sendPage (context, html);
  }


  private static boolean createDirectory (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    String basedir = context.request.getParameter ("basedir");
    String newdir = context.request.getParameter ("value");

    if (newdir == null) {
      context.errorMessage.append
        (strings.getLocalString ("err.was_not_specified", "Directory Name"));
      return false;
    }

    newdir = newdir.trim();
    if (newdir.length() == 0) {
      context.errorMessage.append
        (strings.getLocalString ("err.was_not_specified", "Directory Name"));
      return false;
    }

    // get directory
    File f = new File (basedir, newdir);
    // The new name is taken relative to basedir. An existing item is reported here rather than
    // left to mkdirs. mkdirs also creates missing intermediate directories, so "a/b/c" creates all
    // three.
    if (f.exists()) {
      context.errorMessage.append (strings.getLocalString
        ("err.directory_already_exists", f.getCanonicalPath()));
        return false;
    }

    // create the directory
    if (!f.mkdirs()) {
      // unable to create directory
      context.errorMessage.append (strings.getLocalString
        ("err.unable_to_create_directory", newdir));
      return false;
    }

    // created
    return true;
  }


  private static void showUploadForm (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    // first read the html template
    String html = Utils.getItem ("/admin/filesys_upload.html");

    // replace error message
    html = DString.replace (html, "%error_message%",
      context.errorMessage.toString());

    // set the basedir
    html = DString.replace (html, "%basedir%", AdminResources.encodeHtml (String.valueOf (t.get ("basedir"))));

    // set the overwrite
    Object o = t.get ("overwrite");
    if (o == null) {
      // set a default of n
      o = "n";
    }

    String overwrite = (String) o;
    if (overwrite.equalsIgnoreCase ("y")) {
      html = DString.replace (html, "%overwrite%", "CHECKED");
    }
    else {
      html = DString.replace (html, "%overwrite%", "");
    }

    // write out result
    AdminUtils.sendPage (context, html);
  }


  private static boolean uploadFile (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    String basedir = context.request.getParameter ("basedir");
    boolean overwrite;

    // The overwrite value is kept in the tree so a redisplayed form shows the same checkbox state.
    String doverwrite = context.request.getParameter ("overwrite");
    if (doverwrite == null) {
      overwrite = false;
      doverwrite = "n";
    }
    else if (doverwrite.equalsIgnoreCase ("y")) {
      overwrite = true;
    }
    else {
      // 'n'
      overwrite = false;
    }
    // put in Admin tree
    t.put ("overwrite", doverwrite);

    // get the uploaded filename
    String filename = context.request.getParameter ("key");

    if (filename == null) {
      context.errorMessage.append
        (strings.getLocalString ("err.was_not_specified", "File Name"));
      return false;
    }

    filename = filename.trim();
    if (filename.length() == 0) {
      context.errorMessage.append
        (strings.getLocalString ("err.was_not_specified", "File Name"));
      return false;
    }

    // only an upload, saved in the temporary directory, is moved (or deleted)
    if (!AdminUtils.isUpload (filename)) {
      context.errorMessage.append (strings.getLocalString
        ("err.invalid", "File Name", AdminResources.encodeHtml (filename)));
      return false;
    }

    // The finally block removes the temporary file on every exit, including each failure return.
    // After a successful rename that path no longer exists, so the delete does nothing.
    try {
      // now get the uploaded file name without the directory part
      int slash_pos = filename.lastIndexOf (File.separatorChar);
      String name;
      // Only the last path part of the temporary name is kept, so "/tmp/up/report.txt" is stored
      // as "report.txt" in basedir.
      if (slash_pos == -1) {
        name = filename;
      }
      else {
        name = filename.substring (slash_pos + 1);
      }

      String newpath = Utils.concatPaths (basedir, name);

      File f = new File (newpath);
      // An existing directory is never replaced. An existing file is replaced only when overwrite
      // is "y".
      if (f.exists() && (f.isDirectory() || !overwrite)) {
        context.errorMessage.append (strings.getLocalString
          ("err.already_exists", "File Name", newpath));
        return false;
      }

      // now move the temp uploaded file to the specified directory.
      f = new File (filename);
      if (!f.exists()) {
        context.errorMessage.append (strings.getLocalString
          ("err.does_not_exist", "File Name", filename));
          return false;
      }

      try {
        if (!f.renameTo (new File (newpath))) {
          // unable to move the file
          context.errorMessage.append (strings.getLocalString
            ("err.unable_to_move", filename, newpath));
          return false;
        }
      }
      catch (Exception e) {
        // unable to move the file
        context.errorMessage.append (strings.getLocalString
          ("err.unable_to_move", filename, newpath, e.getMessage()));

        return false;
      }
    }
    finally {
      // make sure original uploaded temp file is deleted
      try {
        (new File (filename)).delete();
      }
      catch (Exception ee) {
        // ignore
      }

    }

    // return success
    return true;
  }


  private static void sendFile (AdminContext context)
    throws ServletException, IOException
  {
    String basedir = context.request.getParameter ("basedir");
    String filename = context.request.getParameter ("key");
    File f = new File (basedir, filename);

    // send mime-type
    context.response.setContentType (iws.getMimeType (filename));

    // set content length
    context.response.setContentLength ((int)f.length());

    // The file is copied in 8 KiB chunks until read reports the end. Only the input stream is
    // closed here, and the response stream is left open.
    OutputStream outstream = context.response.getOutputStream();
    int len;
    byte buf[] = new byte [8*1024];
    BufferedInputStream instream = new BufferedInputStream
      (new FileInputStream (f));
    try {
      while ((len = instream.read (buf)) > 0) {
        outstream.write (buf, 0, len);
      }
    }
    finally {
      if (instream != null) {
        instream.close();
      }
    }
  }


  // This is used when an item is opened. A directory becomes the new
  // base directory, any other item is remembered as the file to open.
  private static void openItem (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    String basedir = context.request.getParameter ("basedir");

    // validateSelection (exactly one, specials allowed) filled "items". Removing it means the
    // selection does not outlive the open.
    String filenames[] = (String[]) t.remove ("items");
    String filename = filenames[0];  // only one

    if (filename.equals ("..")) {
      // traverse upward
      int sep_pos = basedir.lastIndexOf (File.separatorChar);

      String newdir;
      // Going up: "/usr/local" gives "/usr/", "/usr" has its only separator at 0 and gives "/",
      // and "C:\dir" gives "C:\". The canonical path then drops a trailing separator such as the
      // one in "/usr/".
      if (sep_pos == -1) {
        newdir = File.separator;
      }
      else if (sep_pos > 0) {
        // save
        newdir = basedir.substring (0, sep_pos + 1);
      }
      else {
        // at root
        newdir = File.separator;
      }

      // make sure the canonical path is used
      File dir = new File (newdir);
      t.put ("basedir", dir.getCanonicalPath());
      return;
    }

    char flag = filename.charAt (0);
    filename = filename.substring (1);

    if (flag == 'D') {
      // this is the root directory of a Windows machine
      File f = new File (filename);
      if (!f.exists()) {
        context.errorMessage.append (strings.getLocalString
          ("err.item_was_not_found", filename));
        return;
      }
      // A root that exists but is not a directory changes nothing and reports no error.
      if (f.isDirectory()) {
        // use canonical path
        t.put ("basedir", f.getCanonicalPath());
      }
      return;
    }

    // create a file object
    File filepath = new File (basedir, filename);
    // A plain file ends up as "filename" without its flag. The next renderListing shows it once as
    // the open item.
    if (!filepath.exists()) {
      context.errorMessage.append
        (strings.getLocalString ("err.item_was_not_found", filename));
      return;
    }
    else if (filepath.isDirectory()) {
      // change to this directory
      // use canonical path
      t.put ("basedir", filepath.getCanonicalPath());
      return;
    }

    // assume text file
    // set file
    t.put ("filename", filename);
  }


  /**
   * Same walk as openItem, for the copy and move dialogs. It reads nbasedir and the value field
   * and changes only "nbasedir". A plain file can't be a destination and is reported instead.
   */
  private static void selectDestination (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    String basedir = context.request.getParameter ("nbasedir");
    if (basedir == null) {
      context.errorMessage.append
        (strings.getLocalString ("err.basedir_was_not_found"));
      return;
    }

    basedir = basedir.trim();
    if (basedir.length() == 0) {
      context.errorMessage.append
        (strings.getLocalString ("err.basedir_was_not_found"));
      return;
    }

    // get destination
    String filename = context.request.getParameter ("value");
    if (filename == null) {
      context.errorMessage.append
        (strings.getLocalString ("err.an_entry_was_not_selected"));
      return;
    }

    filename = filename.trim();
    if (filename.length() == 0) {
      context.errorMessage.append
        (strings.getLocalString ("err.an_entry_was_not_selected"));
      return;
    }

    if (filename.equals ("..")) {
      // traverse upward
      int sep_pos = basedir.lastIndexOf (File.separatorChar);

      String newdir;
      if (sep_pos == -1) {
        newdir = File.separator;
      }
      else if (sep_pos > 0) {
        // save
        newdir = basedir.substring (0, sep_pos + 1);
      }
      else {
        // at root
        newdir = File.separator;
      }

      // make sure the canonical path is used
      File dir = new File (newdir);
      // Going up follows the same rules as in openItem, but moves the destination rather than the
      // listing.
      t.put ("nbasedir", dir.getCanonicalPath());
      return;
    }

    char flag = filename.charAt (0);
    filename = filename.substring (1);

    if (flag == 'D') {
      // this is the root directory of a Windows machine
      File f = new File (filename);
      if (!f.exists()) {
        context.errorMessage.append (strings.getLocalString
          ("err.item_was_not_found", filename));
        return;
      }
      if (f.isDirectory()) {
        // use canonical path
        t.put ("nbasedir", f.getCanonicalPath());
      }
      return;
    }

    // create a file object
    File filepath = new File (basedir, filename);
    if (!filepath.exists()) {
      context.errorMessage.append
        (strings.getLocalString ("err.item_was_not_found", filename));
      return;
    }
    else if (filepath.isDirectory()) {
      // change to this directory
      t.put ("nbasedir", filepath.getCanonicalPath());
      return;
    }
    else {
      context.errorMessage.append
        (strings.getLocalString ("err.unable_to_open_file", filename));
      return;
    }
  }


  private static void showDeleteConfirm (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    // first read the template file
    String html =
      Utils.getItem ("/admin/filesys_confirm.html");

    // replace error message
    html = DString.replace (html, "%error_message%",
      context.errorMessage.toString());

    // replace basedir
    String basedir = (String) t.get ("basedir");
    html = DString.replace (html, "%basedir%", AdminResources.encodeHtml (basedir));

    // set the operation
    html = DString.replace (html, "%operation%", "delete");

    // set delete message
    StringBuffer message =
      new StringBuffer (strings.getLocalString ("html_filesys.delete"));

    // Each item is shown with its flag removed, joined to basedir and shortened for display.
    String items[] = (String[]) t.get ("items");
    for (int i=0; i<items.length; i++) {
      // don't include the first character
      String filename = items[i].substring (1);
      message.append
        (AdminResources.encodeHtml (abbreviatePath (Utils.concatPaths (basedir, filename))));
      message.append ("<br>\n");
    }

    // set subdirectories
    Object obj = t.get ("subdirectories");
    if (obj == null) {
      // set a default of n
      obj = "n";
    }
    String subs = (String) obj;
    // The checkbox is redrawn from the value a failed delete stored in the tree.
    if (subs.equals ("y")) {
      html = DString.replace (html, "%subdirectories%", "CHECKED");
    }
    else {
      html = DString.replace (html, "%subdirectories%", "");
    }

    // replace message
    html = DString.replace (html, "%message%", message.toString());

    // write out result
    AdminUtils.sendPage (context, html);
  }


  private static boolean deleteItems (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    String basedir = context.request.getParameter ("basedir");
    String items[] = (String[]) t.get ("items");

    // set subdirectories flag
    String subdirectories = context.request.getParameter ("subdirectories");
    boolean do_subdirectories;
    if (subdirectories == null) {
      do_subdirectories = false;
      subdirectories = "n";
    }
    else if (subdirectories.equalsIgnoreCase ("y")) {
      do_subdirectories = true;
    }
    else {
      do_subdirectories = false;
    }
    // put in Admin tree
    t.put ("subdirectories", subdirectories);

    Vector v = new Vector();

    for (int i=0; i<items.length; i++) {
      // don't include the first character
      String filename = items[i].substring (1);

      File file = new File (basedir, filename);
      // Without the subdirectories option a directory is removed only when empty, since
      // File.delete does not remove a directory with contents.
      if (do_subdirectories && file.isDirectory()) {
        // recursively delete everything below this directory
        deleteRecursively (file);
      }
      // delete the file
      file.delete();
      // Success is judged by whether the item still exists, not by delete's return value.
      if (file.exists()) {
        v.addElement (items[i]);
        if (file.isDirectory()) {
          context.errorMessage.append (strings.getLocalString
            ("html_err.unable_to_delete_directory",
            Utils.concatPaths (basedir, filename)));
        }
        else {
          context.errorMessage.append (strings.getLocalString
            ("html_err.unable_to_delete_file",
            Utils.concatPaths (basedir, filename)));
        }
      }
    }

    // Any error text fails the delete, including text added earlier in the request. Deleted items
    // drop out of the selection, and only the failed ones stay selected for the redisplayed
    // confirm page.
    if (context.errorMessage.length() > 0) {
      // there were errors, so don't clear everything
      if (v.size() > 0) {
        items = new String [v.size()];
        // keep the undeleted items selected
        for (int i=0; i<v.size(); i++) {
          items[i] = (String) v.elementAt (i);
        }

        // restore
        t.put ("items", items);
      }
      return false;
    }

    // deleted items
    return true;
  }


  private static void showRenameForm (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    // first read the entry template file
    String html = Utils.getItem ("/admin/filesys_entry.html");

    // replace error message
    html = DString.replace (html, "%error_message%",
      context.errorMessage.toString());

    // set the basedir
    html = DString.replace (html, "%basedir%", AdminResources.encodeHtml ((String) t.get ("basedir")));

    // set the operation
    html = DString.replace (html, "%operation%", "rename");

    // set message
    String items[] = (String[]) t.get ("items");
    String item = items[0];    // should only be one item
    // truncate first character
    item = item.substring (1);
    item = abbreviatePath (item);
    html = DString.replace (html, "%message%",
      strings.getLocalString ("html_filesys.rename", item));

    // replace field name
    html = DString.replace (html, "%field_name%",
      strings.getLocalString ("html_filesys.new_name"));

    // replace value
    html = DString.replace (html, "%value%", "");

    // write out result
    AdminUtils.sendPage (context, html);
  }


  private static boolean renameItem (AdminContext context)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    String basedir = context.request.getParameter ("basedir");
    String items[] = (String[]) t.get ("items");
    // validateSelection (1, false) at dispatch left exactly one item here, with ".." and roots
    // excluded.
    String item = items[0];

    // remove flag
    item = item.substring (1);
    item = Utils.concatPaths (basedir, item);

    // get new name
    String newname = context.request.getParameter ("value");
    if (newname == null) {
      context.errorMessage.append
        (strings.getLocalString ("err.new_name_must_be_specified"));
      return false;
    }

    newname = newname.trim();
    if (newname.length() == 0) {
      context.errorMessage.append
        (strings.getLocalString ("err.new_name_must_be_specified"));
      return false;
    }

    // now check to see if the new file would overwrite something
    newname = Utils.concatPaths (basedir, newname);
    // The new name is relative to basedir. Any existing target is refused before the source is
    // checked.
    File f = new File (newname);
    if (f.exists()) {
      context.errorMessage.append (strings.getLocalString
        ("err.item_already_exists", newname));
      return false;
    }

    // check to see that the original file still exists
    f = new File (item);
    if (!f.exists()) {
      context.errorMessage.append
        (strings.getLocalString ("err.item_does_not_exist", item));
      return false;
    }

    try {
      if (!f.renameTo (new File (newname))) {
        context.errorMessage.append (strings.getLocalString
          ("err.unable_to_rename_item", item));
        return false;
      }
    }
    catch (Exception e) {
      // unable to move the file
      context.errorMessage.append (strings.getLocalString
        ("err.unable_to_rename", item, newname, e.getMessage()));
      return false;
    }

    // renamed
    return true;
  }


  private static void showMoveForm (AdminContext context)
    throws ServletException, IOException
  {
    showTransferForm (context, "move",
      "/admin/filesys_dirlist.html");
  }


  private static boolean moveItems (AdminContext context)
    throws ServletException, IOException
  {
    return transferItems (context, "move");
  }


  private static void showCopyForm (AdminContext context)
    throws ServletException, IOException
  {
    showTransferForm (context, "copy",
      "/admin/filesys_dirlist.html");
  }


  private static boolean copyItems (AdminContext context)
    throws ServletException, IOException
  {
    return transferItems (context, "copy");
  }


  private static void showTransferForm (AdminContext context,
    String operation, String html_file)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    // first read the template file
    String html = Utils.getItem (html_file);

    // replace error message
    html = DString.replace (html, "%error_message%",
      context.errorMessage.toString());

    // replace basedir
    String basedir = (String) t.get ("basedir");
    html = DString.replace (html, "%basedir%", AdminResources.encodeHtml (basedir));

    // replace destination directory
    Object nd = t.get ("nbasedir");
   // The destination starts at the source directory until another one is opened.
   if (nd == null) {
     // use basedir as default
      nd = basedir;
    }
    String dest_basedir = (String) nd;
    html = DString.replace (html, "%nbasedir%", AdminResources.encodeHtml (dest_basedir));
    html = DString.replace (html, "%name%",
      AdminResources.encodeHtml (abbreviatePath (dest_basedir)));

    // set the operation
    html = DString.replace (html, "%operation%", operation);

    // set overwrite
    Object o = t.get ("overwrite");
    if (o == null) {
      // set a default of n
      o = "n";
    }

    String overwrite = (String) o;
    if (overwrite.equals ("y")) {
      html = DString.replace (html, "%overwrite%", "CHECKED");
    }
    else {
      html = DString.replace (html, "%overwrite%", "");
    }

    // set subdirectories, but only if operation is copy
    if (operation.equals ("copy")) {
      o = t.get ("subdirectories");
      if (o == null) {
        // set a default of n
        o = "n";
      }

      String subs = (String) o;
      if (subs.equals ("y")) {
        html = DString.replace (html, "%subdirectories%", "CHECKED");
      }
      else {
        html = DString.replace (html, "%subdirectories%", "");
      }
    }

    String items[] = (String[]) t.get ("items");

    // now output to browser
    StringBuffer msg = new StringBuffer();
    context.response.setStatus (HttpServletResponse.SC_OK);
    context.response.setContentType ("text/html");
    context.response.setDateHeader ("Date", System.currentTimeMillis());

    // set message
    msg.append
      (strings.getLocalString ("html_filesys." + operation));
    for (int i=0; i<items.length; i++) {
      String item = items[i];
      // truncate first character
      item = item.substring (1);

      msg.append (AdminResources.encodeHtml (abbreviatePath
        (Utils.concatPaths (basedir, item))));
      msg.append ("<br>\n");
    }
    msg.append (strings.getLocalString ("html_filesys.to"));
    html = DString.replace (html, "%message%", msg.toString());

    // The subdirectories option applies only to copy. For move it is wrapped in an HTML comment
    // and not shown.
    if (operation.equals ("copy")) {
      // remove start and end
      html = DString.replace (html, "%start_option%", "");
      html = DString.replace (html, "%end_option%", "");
    }
    else {
      // remove whole option
      html = DString.replace (html, "%start_option%", "<!--");
      html = DString.replace (html, "%end_option%", "-->");
    }

    ServletOutputStream out = context.response.getOutputStream();

    int token_pos = html.indexOf (LIST_TOKEN);
    if (token_pos == -1) {
      // print the entire file if the %list% token isn't found
      out.print (html);
    }
    else {
      // print first portion of the file
      out.print (html.substring (0, token_pos));
    }
    out.flush();

    // get directory item template
    String template = Utils.getItem ("/admin/filesys_diritem.tf");

    // Rows of this template carry the key in %value%. selectDestination reads it back with the
    // same ".." and "I"/"D" flags.
    String dl = DString.replace (template, "%value%", "..");
    dl = DString.replace (dl, "%basedir%", AdminResources.encodeHtml (basedir));
    dl = DString.replace (dl, "%nbasedir%", AdminResources.encodeHtml (dest_basedir));
    dl = DString.replace (dl, "%operation%", operation);
    dl = DString.replace (dl, "%name%", "..");
    out.print (dl);

    // now list the current directory

    // retrieve the files within the directory
    File dir = new File (dest_basedir);
    String filelist[] = dir.list();

    if (filelist != null && filelist.length > 0) {
      // the array is not empty
      String sorted_files[] = new QuickSortStringArray().sortIgnoreCase
        (filelist);

      for (int i=0; sorted_files != null && i<sorted_files.length; i++) {
        File fl = new File (dest_basedir, sorted_files[i]);
        // Only directories are listed, since a destination must be a directory.
        if (fl.isDirectory()) {
          String key = "I" + sorted_files[i];
          dl = DString.replace (template, "%value%", key);
          dl = DString.replace (dl, "%basedir%", AdminResources.encodeHtml (basedir));
          dl = DString.replace (dl, "%nbasedir%", AdminResources.encodeHtml (dest_basedir));
          dl = DString.replace (dl, "%operation%", operation);
          dl = DString.replace (dl, "%name%",
            abbreviatePath (sorted_files[i]));
          out.print (dl);
        }
      }
    }

    if (File.separatorChar == '\\') {
      // List the root directories. This only applies to Windows.
      // The return value will be null if the jvm is older than
      // version 1.2
      File[] roots = listRoots (dir);

      if (roots != null) {
        for (int i=0; i<roots.length; i++) {
          String rootdir = roots[i].toString();
          String key = "D" + rootdir;
          dl = DString.replace (template, "%value%", key);
          dl = DString.replace (dl, "%basedir%", AdminResources.encodeHtml (basedir));
          dl = DString.replace (dl, "%nbasedir%", AdminResources.encodeHtml (dest_basedir));
          dl = DString.replace (dl, "%operation%", operation);
          dl = DString.replace (dl, "%name%", rootdir);
          out.print (dl);
        }
      }
    }

    // now output the rest of the file after the %list% token
    if (token_pos != -1) {
      out.print (html.substring (token_pos + LIST_TOKEN.length()));
    }
  }


  private static boolean transferItems (AdminContext context,
    String operation)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    String basedir = context.request.getParameter ("basedir");
    boolean overwrite;

    String doverwrite = context.request.getParameter ("overwrite");
    if (doverwrite == null) {
      overwrite = false;
      doverwrite = "n";
    }
    else if (doverwrite.equalsIgnoreCase ("y")) {
      overwrite = true;
    }
    else {
      // 'n'
      overwrite = false;
    }
    // put in Admin tree
    t.put ("overwrite", doverwrite);

    boolean do_subdirectories = false;

    if (operation.equals ("copy")) {
      String subdirectories = context.request.getParameter ("subdirectories");
      if (subdirectories == null) {
        do_subdirectories = false;
        subdirectories = "n";
      }
      else if (subdirectories.equalsIgnoreCase ("y")) {
        do_subdirectories = true;
      }
      else {
        do_subdirectories = false;
      }
      // put in Admin tree
      t.put ("subdirectories", subdirectories);
    }

    String dest_basedir = context.request.getParameter ("nbasedir");
    if (dest_basedir == null) {
      context.errorMessage.append (strings.getLocalString
        ("err.nbasedir_was_not_found"));
      return false;
    }

    dest_basedir = dest_basedir.trim();
    if (dest_basedir.length() == 0) {
      context.errorMessage.append (strings.getLocalString
        ("err.nbasedir_was_not_found"));
      return false;
    }

    // check if destination equals the source directory
    if (File.separatorChar == '\\') {
      // On Windows the directories compare ignoring case.
      if (basedir.equalsIgnoreCase (dest_basedir)) {
        context.errorMessage.append (strings.getLocalString
          ("err.cannot_" + operation + "_to_the_same_directory"));
        return false;
      }
    }
    else if (basedir.equals (dest_basedir)) {
      context.errorMessage.append (strings.getLocalString
        ("err.cannot_" + operation + "_to_the_same_directory"));
      return false;
    }

    // check if destination is a subdirectory of a source
    String items[] = (String[]) t.get ("items");

    for (int i=0; i<items.length; i++) {
      // get filename without the flag
      String filename = basedir + File.separator + items[i].substring (1);
      // With basedir "/data", item "Ilogs" and destination "/data/logs/old", the transfer is
      // refused, since the destination lies inside a selected item.
      if (dest_basedir.startsWith (filename)) {
        context.errorMessage.append (strings.getLocalString
          ("err.unable_to_" + operation, filename,
          dest_basedir));
        return false;
      }
    }

    // This also stops on error text added earlier in the request.
    if (context.errorMessage.length() > 0) {
      // there were errors, so cancel the operation
      return false;
    }

    // check to see if any of the items in the destination would
    // be overwritten
    for (int i=0; i<items.length; i++) {
      // All conflicts are collected before anything is transferred, so a refused overwrite leaves
      // both directories unchanged.
      File f = new File (dest_basedir, items[i].substring (1));
      if (f.exists()) {
        if (!overwrite) {
          context.errorMessage.append (strings.getLocalString
            ("html_err.item_already_exists", f.getCanonicalPath()));
        }
      }
    }

    if (context.errorMessage.length() > 0) {
      // there were overwrite errors, so cancel the operation
      return false;
    }


    if (operation.equals ("copy")) {
      for (int i=0; i<items.length; i++) {
        String filename = items[i].substring (1);
        File f = new File (basedir, filename);
        File nf = new File (dest_basedir, filename);
        try {
          if (f.isDirectory()) {
            // A selected directory is copied only with the subdirectories option. Otherwise it is
            // skipped without a message.
            if (do_subdirectories) {
              copyDirectory (f, nf);
            }
          }
          else {
            copyFile (f, nf);
          }
        }
        catch (Exception e) {
          // unable to copy
          context.errorMessage.append (strings.getLocalString ("err.unable_to_" +
            operation + "_exception", f.getCanonicalPath(),
            nf.getCanonicalPath(), e.getMessage()));
        }
      }
    }
    else if (operation.equals ("move")) {
      for (int i=0; i<items.length; i++) {
        String item = items[i].substring (1);
        File f = new File (basedir, item);
        File nf = new File (dest_basedir, item);
        try {
          // The target is deleted first so renameTo can take its name. The overwrite check above
          // has already allowed this. It frees the name only for a file or an empty directory.
          nf.delete();
          if (!f.renameTo (nf)) {
            context.errorMessage.append (strings.getLocalString
              ("err.unable_to_move", f.getCanonicalPath(), nf.getCanonicalPath()));
          }
        }
        catch (Exception e) {
          // unable to move
          context.errorMessage.append (strings.getLocalString ("err.unable_to_" +
            operation + "_exception", f.getCanonicalPath(),
            nf.getCanonicalPath(), e.getMessage()));
        }
      }
    }
    else {
      // invalid operation
      context.errorMessage.append (strings.getLocalString
        ("err.invalid", "action", operation));
      context.errorMessage.append (operation);
    }

    // transfered all items
    return true;
  }


  /**
   * Copies the checkbox values from the request into the tree so showTransferForm can redraw them.
   * Absent values become "n".
   */
  private static void prepareTransfer (AdminContext context,
    String operation)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    String doverwrite = context.request.getParameter ("overwrite");
    if (doverwrite == null) {
      doverwrite = "n";
    }
    // put in Admin tree
    t.put ("overwrite", doverwrite);

    if (operation.equals ("copy")) {
      String subdirectories = context.request.getParameter ("subdirectories");
      if (subdirectories == null) {
        subdirectories = "n";
      }
      // put in Admin tree
      t.put ("subdirectories", subdirectories);
    }
  }


  /**
   * The mkdirs result is ignored. If the target can't be created, the first copyFile into it
   * throws. An unreadable source directory copies nothing and reports nothing.
   */
  protected static void copyDirectory (File from, File to)
    throws IOException
  {
    // make sure the target directory exists
    to.mkdirs();

    String names[] = from.list();
    if (names == null) {
      // not a readable directory
      return;
    }

    for (int i=0; i<names.length; i++) {
      File f = new File (from, names[i]);
      File nf = new File (to, names[i]);
      if (f.isDirectory()) {
        // recursively copy
        copyDirectory (f, nf);
      }
      else {
        // copy file
        copyFile (f, nf);
      }
    }
  }


  protected static void copyFile (File from, File to)
    throws IOException
  {
    BufferedInputStream fin = null;
    BufferedOutputStream fout = null;
    byte buf[] = new byte [8 * 1024];

    try {
      fin = new BufferedInputStream (new FileInputStream (from));
      fout = new BufferedOutputStream (new FileOutputStream (to));
      int n;
      while ((n = fin.read (buf)) != -1) {
        fout.write (buf, 0, n);
      }
      // the last write happens here, where a failure is not ignored
      fout.flush();
    }
    finally {
      // Close errors are ignored. fin is still closed when opening fout has failed.
      try {
        if (fin != null) fin.close();
      }
      catch (Exception e) {
        // ignore
      }
      try {
        if (fout != null) fout.close();
      }
      catch (Exception e) {
        // ignore
      }
    }
  }


  /**
   * Empties dir depth first but leaves dir itself for the caller to delete. Failures are silent;
   * the caller notices them because the directory still exists.
   */
  protected static void deleteRecursively (File dir)
  {
    String names[] = dir.list();
    if (names == null) {
      // not a readable directory, so just return.
      return;
    }

    File f;
    for (int i=0; i<names.length; i++) {
      // recursively delete everything in this directory
      f = new File (dir, names[i]);
      if (f.isDirectory()) {
        deleteRecursively (f);
      }
      // delete file/directory
      f.delete();
    }
  }


  // This saves the filenames or directories selected in the browser.
  // This is done by saving the values in the 'items' key and then storing
  // the Admin tree.
  private static void storeSelectedItems (AdminContext context)
    throws ServletException, IOException
  {
    Hashtable t = AdminUtils.getTree (context);

    // check if any items were selected
    String items[] = context.request.getParameterValues ("key");
    // Without a selection the stored items are left as they were.
    if (items == null) {
      // nothing was selected
      return;
    }

    // see if anything was checked
    if (items.length == 0) {
      // nothing was selected
      return;
    }

    // put items in Admin tree
    t.put ("items", items);
    // now store the tree because the selected items may be used
    // when the user chooses another command.
    AdminUtils.storeTree (context, t);
  }


  private static boolean containsString (String strings[], String str)
  {
    // A null list means no entry is checked.
    if (strings == null) return false;

    for (int i=0; i<strings.length; i++) {
      if (strings[i].equals (str)) {
        // found it
        return true;
      }
    }

    // not found in list
    return false;
  }


  // This is used to test selected items in the Admin tree to ensure
  // an appropriate number of items was selected.
  // minimum: 0 allows no selection, 1 requires exactly one item and
  //          -1 requires at least one item.
  // allow_special: whether ".." and root directory items are accepted.
  private static boolean validateSelection (AdminContext context,
    int minimum, boolean allow_special)
    throws ServletException, IOException
  {
    context.setSection ("filesys");
    Hashtable t = AdminUtils.getTree (context);

    // check for missing base directory
    String basedir = context.request.getParameter ("basedir");
    if (basedir == null) {
      // error
      context.errorMessage.append (strings.getLocalString
        ("err.basedir_was_not_found"));
      return false;
    }

    basedir = basedir.trim();
    if (basedir.length() == 0) {
      // error
      context.errorMessage.append (strings.getLocalString
        ("err.basedir_was_not_found"));
      return false;
    }
    // cache for later
    t.put ("basedir", basedir);

    // get items form request
    String[] items = context.request.getParameterValues ("key");

    int len;
    if (items == null) {
      len = 0;
    }
    else {
      len = items.length;
    }

    // minimum 0 accepts any count, 1 fails on zero or on two or more keys, and -1 fails only on
    // zero.
    if (len == 0 && minimum != 0) {
      // error
      context.errorMessage.append (strings.getLocalString
        ("err.an_item_was_not_selected"));
      return false;
    }

    if (len > 1 && minimum == 1) {
      context.errorMessage.append (strings.getLocalString
        ("err.too_many_items_were_selected"));
      return false;
    }

    if (items != null) {
      // check for and remove ".." entry
      Vector v = new Vector();
      // ".." and "D" entries are each reported and dropped. The error key is built from the
      // command, as "err.unable_to_" + command + "_item". Only the remaining items are put in the
      // tree.
      if (!allow_special) {
        // allow only regular items
        for (int i=0; i<items.length; i++) {
          if (items[i].equals ("..")) {
            context.errorMessage.append (strings.getLocalString
              ("err.unable_to_" + context.command + "_item",
              items[i]));
            context.errorMessage.append ("<br>");
          }
          else if (items[i].charAt (0) == 'D') {
            // root directories are not accepted
            context.errorMessage.append (strings.getLocalString
              ("err.unable_to_" + context.command + "_item",
              items[i]));
            context.errorMessage.append ("<br>");
          }
          else {
            v.addElement (items[i]);
          }
        }

        // copy the regular items back into items
        items = new String [v.size()];
        for (int i=0; i<v.size(); i++) {
          items[i] = (String) v.elementAt (i);
        }
      }
      // add to Admin tree
      t.put ("items", items);
    }


    // Fails on any error text, including text added earlier in the request, not just on rejected
    // items.
    if (context.errorMessage.length() > 0) {
      // some selected items are not allowed
      return false;
    }

    return true;
  }


  private static String formatDate (Date value)
  {
    // A new formatter is made per call, since a SimpleDateFormat instance must not be shared
    // between threads. The pattern gives two-digit month and day, a four-digit year and 24-hour
    // time.
    SimpleDateFormat date_format = (SimpleDateFormat)
      DateFormat.getDateTimeInstance (DateFormat.LONG, DateFormat.LONG, Locale.US);
    date_format.applyPattern ("MM/dd/yyyy HH:mm:ss");
    return date_format.format (value);
  }


  // This sets the basedir parameter and then returns to the listing
  private static void returnToListing (AdminContext context)
    throws ServletException, IOException
  {
    // nothing is returned from these dialogs, so simply refresh
    // listing
    Hashtable t = AdminUtils.getTree (context);

    // clear the selected items
    t.remove ("items");

    // get the old directory
    String oldbasedir = context.request.getParameter ("basedir");

    // put in Admin tree
    t.put ("basedir", oldbasedir);

    // refresh listing
    renderListing (context);
  }


  // This calls File.listRoots() if the runtime version of the jvm is 1.2 or
  // higher. It is used by the listings to display the root directories of
  // Windows machines.
  private static File[] listRoots (File f)
  {
    String jvm_version = System.getProperty ("java.version");

    // check for version 1.n where n < 2
    if (jvm_version.startsWith ("1.") && jvm_version.length() > 2
        && jvm_version.charAt (2) < '2') {
      // A version such as "1.1.8" has '1' at index 2, so no roots are listed. "1.2" and later, and
      // version strings that don't start with "1.", such as "9", reach File.listRoots().
      return null;
    }

    // return the roots
    return File.listRoots();
  }


  /**
   * Shortens a name longer than MAX_NAME_LENGTH (40) for display and returns shorter names
   * unchanged. Each shortening branch gives exactly 40 characters, and ".." marks every cut.
   */
  private static String abbreviatePath (String name)
  {
    // abbreviate if name is larger than MAX_NAME_LENGTH
    if (name.length() > MAX_NAME_LENGTH) {
      // start separating parts
      int last_sep_pos = name.lastIndexOf (File.separatorChar);

      // With no separator, a 50-character name keeps its first 38 characters plus "..", 40 in all.
      if (last_sep_pos == -1) {
        // no last separator, so just cut off at end
        name = name.substring (0, MAX_NAME_LENGTH - 2) + "..";
      }
      else {
        String dirname = name.substring (0, last_sep_pos);
        String filename = name.substring (last_sep_pos + 1);

        // now cut them
        final int MAX_LEN = MAX_NAME_LENGTH / 2;
        // MAX_LEN is 20. When both parts exceed it, the directory keeps 17 characters and the file
        // name 18: 17 + ".." + separator + 18 + ".." = 40.
        if (dirname.length() > MAX_LEN && filename.length() > MAX_LEN) {
          name = dirname.substring (0, MAX_LEN - 3) + ".." +
            File.separator + filename.substring (0, MAX_LEN - 2) + "..";
        }
        else if (dirname.length() > MAX_LEN) {
          // Only the directory is too long, so the file name is kept whole and the directory gets
          // the rest. A 10-character file name leaves 40 - 10 - 3 = 27 directory characters, and
          // 27 + 2 + 1 + 10 = 40.
          name = dirname.substring
            (0, MAX_NAME_LENGTH - filename.length() - 3) +
            ".." + File.separator + filename;
        }
        else if (filename.length() > MAX_LEN) {
          // Only the file name is too long. A 15-character directory leaves 40 - 15 - 3 = 22 file
          // name characters, and 15 + 1 + 22 + 2 = 40.
          name = dirname + File.separator +
            filename.substring (0, MAX_NAME_LENGTH - dirname.length() - 3)
            + "..";
        }
      }
    }

    return name;
  }
}
