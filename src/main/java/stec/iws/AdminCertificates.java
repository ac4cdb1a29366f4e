package stec.iws;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.ldap.Rdn;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;

import stec.lang.DString;
import stec.net.Codecs;
import stec.util.LocalStrings;

import sun.security.pkcs10.PKCS10;
import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;

public class AdminCertificates {
  private static final String COPYRIGHT =
    "Copyright (c) 1998-2001 Example Software. All rights reserved.";

  /** Localizable strings. */
  private static LocalStrings strings =
    new LocalStrings("stec.iws.LocalStrings");

  // Functional Methods ------------------------------------------------------

  // Show the list of certificates stored in the keystore
  protected static void showCertificateList(AdminContext ec)
    throws ServletException, IOException {

    ec.setSection("certificates");

    // Load the page settings
    AdminUtils.getTree(ec);

    // Retrieve the HTML template
    String template = Utils.getItem(ec.templatePath);

    // Replace the `%error_message%' placeholder
    template = DString.replace(template, "%error_message%",
      ec.errorMessage.toString());

    KeyStore ks = loadKeyStore(ec);
    String[] s;
    Enumeration aliases;
    try {
      s = new String[ks.size()];
      aliases = ks.aliases();
    } catch (Exception e) {
      throw new ServletException(e.getMessage());
    }

    // Create a list of HTML "<option>" tags with the aliases of the
    //   certificates found in the keystore. This list is then added to
    //   the template replacing the `%list%' placeholder.
    while (aliases.hasMoreElements()) {
      String alias = (String) aliases.nextElement();
      String label = alias;
      if (label.length() > 50)
        label = label.substring(0, 50);

      s = AdminUtils.appendString(s,
        "<option value = \"" + alias + "\">" + label);
    }

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length; i++) {
      sb.append(s[i]);
      sb.append('\n');
    }

    // Replace the `%list%' placeholder with the list of HTML <option>
    //   tags created above
    String page = DString.replace(template, "%list%",
      sb.toString());

    // Replace the `%field_name%' placeholder
    page = DString.replace(page, "%field_name%", ec.fieldName);

    // Replace the `%form_name%' placeholder
    page = DString.replace(page, "%form_name%", ec.formName);

    // Create the new HTTP response page
    AdminUtils.sendPage(ec, page);
  }

  // Dispatch the action selected in the certificate list
  protected static void dispatchAction(AdminContext ec)
    throws ServletException, IOException {

    ec.setSection("certificates");

    if (AdminUtils.isAborted(ec))
      return;

    if (ec.command.equals("generate")) {
      // Show the certificate entry form for a new self-signed certificate
      showCertificateEntryForm(ec);
    } else if (ec.command.equals("display")) {
      // Display the selected certificate details
      if (checkEntrySelected(ec)) {
        if (loadDetails(ec)) showCertificateDetails(ec);
        else showCertificateList(ec);
      } else showCertificateList(ec);
    } else if (ec.command.equals("request")) {
      // Export (save) a certificate request for the selected certificate
      if (checkEntrySelected(ec))
        exportCertificateRequest(ec);
      else showCertificateList(ec);
    } else if (ec.command.equals("import")) {
      // Show the import certificate form to import a certificate
      showImportForm(ec);
    } else if (ec.command.equals("export")) {
      // Export (save) the selected certificate
      if (checkEntrySelected(ec))
        exportCertificate(ec);
      else showCertificateList(ec);
    } else
      showCertificateList(ec);
  }

  // Show the form used to generate a new self-signed certificate
  protected static void showCertificateEntryForm(AdminContext ec)
    throws ServletException, IOException {

    ec.setSection("certificate_entry");

    // Retrieve the map of parameters that should (will) be displayed
    Hashtable pl = ec.params;

    // Retrieve the HTML template
    String template = Utils.getItem(ec.templatePath);

    // Replace the `%error_message%' placeholder
    template = DString.replace(template, "%error_message%",
      ec.errorMessage.toString());

    // Replace the `%alias%' placeholder
    Object alias = pl.get("alias");
    if (alias == null) alias = "";
    template = DString.replace(template, "%alias%", (String) alias);

    // Replace the `%common_name%' placeholder
    Object common_name = pl.get("common_name");
    if (common_name == null) common_name = "";
    template = DString.replace(template, "%common_name%",
      (String) common_name);

    // Replace the `%organization%' placeholder
    Object organization = pl.get("organization");
    if (organization == null) organization = "";
    template = DString.replace(template, "%organization%",
      (String) organization);

    // Replace the `%organization_unit%' placeholder
    Object organization_unit = pl.get("organization_unit");
    if (organization_unit == null) organization_unit = "";
    template = DString.replace(template, "%organization_unit%",
      (String) organization_unit);

    // Replace the `%locality%' placeholder
    Object locality = pl.get("locality");
    if (locality == null) locality = "";
    template = DString.replace(template, "%locality%",
      (String) locality);

    // Replace the `%state%' placeholder
    Object state = pl.get("state");
    if (state == null) state = "";
    template = DString.replace(template, "%state%",
      (String) state);

    // Retrieve the code of the selected country
    Object country = pl.get("country");
    if (country == null) country = "";
    String countryCode = DString.extract((String) country, ":", 1);

    // Format the list of supported country codes
    StringBuffer sb2 = new StringBuffer();
    AdminContext ec2 = new AdminContext(ec.request, ec.response);
    ec2.setSection("country_codes");
    Hashtable pl2 = AdminUtils.getTree(ec2);
    String[] s = new String[pl2.size()];

    // For each country in the list
    for (Enumeration keys = pl2.keys(); keys.hasMoreElements();) {
      String code = (String) keys.nextElement();
      String name = (String) pl2.get(code);

      String label = name;
      if (label.length() > 50)
        label = label.substring(0, 50);

      sb2.append("<option value = \"");
      sb2.append(name);
      sb2.append(':');
      sb2.append(code);

      if (code.equalsIgnoreCase(countryCode))
        sb2.append("\" SELECTED>");
      else
        sb2.append("\">");

      sb2.append(label);

      s = AdminUtils.appendString(s, sb2.toString());
      sb2.setLength(0);
    }

    for (int i = 0; i < s.length; i++) {
      sb2.append(s[i]);
      sb2.append('\n');
    }

    // Replace the `%countries%' placeholder
    template = DString.replace(template, "%countries%",
      sb2.toString());

    // Replace the `%key_algorithm_dsa%' and `%key_algorithm_rsa%'
    //   placeholders
    Object key_algorithm = pl.get("key_algorithm");
    if (key_algorithm == null) key_algorithm = "RSA";
    if (((String) key_algorithm).equalsIgnoreCase("DSA")) {
      template = DString.replace(template, "%key_algorithm_dsa%",
        "SELECTED");
      template = DString.replace(template, "%key_algorithm_rsa%", "");
    } else {
      template = DString.replace(template, "%key_algorithm_dsa%", "");
      template = DString.replace(template, "%key_algorithm_rsa%",
        "SELECTED");
    }

    // Replace the `%key_size%' placeholder
    Object key_size = pl.get("key_size");
    if (key_size == null) key_size = "1024";
    template = DString.replace(template, "%key_size%", (String) key_size);

    // Replace the `%validity%' placeholder
    Object validity = pl.get("validity");
    if (validity == null) validity = "";
    template = DString.replace(template, "%validity%", (String) validity);

    // Replace the `%key%' placeholder
    Object key = pl.get("key");
    if (key == null) key = "";
    template = DString.replace(template, "%key%",
      AdminResources.encodeHtml((String) key));

    // Create the new HTTP response page
    AdminUtils.sendPage(ec, template);
  }

  // Show the details of the selected certificate
  protected static void showCertificateDetails(AdminContext ec)
    throws ServletException, IOException {

    ec.setSection("display_certificate");

    // Retrieve the map of parameters that should (will) be displayed
    Hashtable pl = ec.params;

    // Retrieve the HTML template
    String template = Utils.getItem(ec.templatePath);

    // Replace the `%error_message%' placeholder
    template = DString.replace(template, "%error_message%",
      ec.errorMessage.toString());

    // Replace the `%alias%' placeholder
    Object alias = pl.get("alias");
    if (alias == null) alias = "";
    template = DString.replace(template, "%alias%", (String) alias);

    // Replace the `%key%' placeholder
    Object key = pl.get("key");
    if (key == null) key = "";
    template = DString.replace(template, "%key%",
      (String) key);

    // Replace the `%date%' placeholder
    Object date = pl.get("date");
    if (date == null) date = "";
    template = DString.replace(template, "%date%", (String) date);

    // Replace the `%provider%' placeholder
    Object provider = pl.get("provider");
    if (provider == null) provider = "";
    template = DString.replace(template, "%provider%", (String) provider);

    // Replace the `%certificate_chain%' placeholder
    Object certificate_chain = pl.get("certificate_chain");
    if (certificate_chain == null) certificate_chain = "";
    template = DString.replace(template, "%certificate_chain%",
      (String) certificate_chain);

    // Create the new HTTP response page
    AdminUtils.sendPage(ec, template);
  }

  // Handle every action in the generate self-signed certificate form
  protected static void handleCertificateEntryAction(AdminContext ec)
    throws ServletException, IOException {

    ec.setSection("certificate_entry");

    // Retrieve the optional button pressed by the user and used to process
    //   the incoming request
    String button = AdminUtils.getCommand(ec);
    if (button == null) button = "ok";

    if (button.equals("help")) {
      AdminUtils.showHelp(ec, "certificates", "#entry");
      return;
    }

    if (button.equals("ok")) {
      if (validateCertificateEntryForm(ec)) {
        generateKeyEntry(ec);

        AdminUtils.clearSavedParameters(ec, "certificates");

        showCertificateList(ec);
        return;
      }
    } else if (button.equals("cancel")) {
      showCertificateList(ec);

      AdminUtils.clearSavedParameters(ec, "certificates");
      return;
    }

    // Else, regenerate the entry form for display
    showCertificateEntryForm(ec);
  }

  // Handle every action in the certificate details form
  protected static void handleDisplayCertificateAction(AdminContext ec)
    throws ServletException, IOException {

    ec.setSection("display_certificate");

    // Retrieve the optional button pressed by the user and used to process
    //   the incoming request
    String button = AdminUtils.getCommand(ec);
    if (button == null) button = "ok";

    if (button.equals("ok")) {
      showCertificateList(ec);
    } else {
      showCertificateDetails(ec);
    }
  }

// Utility Methods ---------------------------------------------------------

  // Validate the fields of the generate self-signed certificate form
  protected static boolean validateCertificateEntryForm(AdminContext ec)
    throws ServletException, IOException {

    Hashtable pl2 = AdminUtils.getSavedParameters(ec, "certificates");

    // Reset the error message
    ec.errorMessage.setLength(0);

    // Retrieve the map of parameters that should be persisted
    Hashtable pl = ec.params;

    // Retrieve the key parameter
    String s = "";
    String key = ec.request.getParameter("key");
    if (key != null) {
      s = key;
      pl.put("key", s);
    }

    // Retrieve and validate the Alias parameter
    String alias =
      ec.request.getParameter("alias");
    if (alias == null) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Alias"));

      Object saved = pl2.get("alias");
      if (saved != null) pl.put("alias", saved);
    } else {
      alias = alias.trim();
      if (alias.length() == 0) {
        ec.errorMessage.append(strings.getLocalString("html_err.is_required",
          "Alias"));

        Object saved = pl2.get("alias");
        if (saved != null) pl.put("alias", saved);
      } else if (s.equals(alias)) {
        pl.put("alias", alias);
      } else {
        KeyStore ks = loadKeyStore(ec);

        boolean exist;
        try {
          exist = ks.containsAlias(alias);
        } catch (Exception e) {
          throw new ServletException(e.getMessage());
        }

        if (exist) {
          ec.errorMessage.append(strings.getLocalString(
            "html_err.already_exists", "Alias", alias));

          Object saved = pl2.get("alias");
          if (saved != null) pl.put("alias", saved);
        } else pl.put("alias", alias);
      }
    }

    // Retrieve and validate the Key Algorithm parameter
    String key_algorithm = null;
    String key_algorithm_param =
      ec.request.getParameter("key_algorithm");
    if (key_algorithm_param == null) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Key Algorithm"));

      Object saved = pl2.get("key_algorithm");
      if (saved != null) {
        pl.put("key_algorithm", saved);
        key_algorithm = (String) saved;
      }
    } else {
      String algorithm = key_algorithm_param.trim();
      if (algorithm.length() == 0) {
        ec.errorMessage.append(strings.getLocalString("html_err.is_required",
          "Key Algorithm"));

        Object saved = pl2.get("key_algorithm");
        if (saved != null) {
          pl.put("key_algorithm", saved);
          key_algorithm = (String) saved;
        }
      } else if ((algorithm.equalsIgnoreCase("DSA"))
        || (algorithm.equalsIgnoreCase("RSA"))) {
        pl.put("key_algorithm", key_algorithm_param);
        key_algorithm = key_algorithm_param;
      } else {
        ec.errorMessage.append(strings.getLocalString("html_err.is_not_valid",
          "Key Algorithm", algorithm));

        Object saved = pl2.get("key_algorithm");
        if (saved != null) {
          pl.put("key_algorithm", saved);
          key_algorithm = (String) saved;
        }
      }
    }

    if (key_algorithm == null) key_algorithm = "";

    // Retrieve and validate the Key Size parameter
    String key_size =
      ec.request.getParameter("key_size");
    if (key_size == null) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Key Size"));

      Object saved = pl2.get("key_size");
      if (saved != null) pl.put("key_size", saved);
    } else {
      key_size = key_size.trim();
      if (key_size.length() == 0) {
        ec.errorMessage.append(strings.getLocalString("html_err.is_required",
          "Key Size"));

        Object saved = pl2.get("key_size");
        if (saved != null) pl.put("key_size", saved);
      } else {
        int size;
        try {
          size = Integer.parseInt(key_size);

          if ((key_algorithm.equalsIgnoreCase("DSA")) && (
            ((size % 64) != 0) || (size < 512)
            || (size > 1024))) {
            ec.errorMessage.append(strings.getLocalString(
              "html_err.must_be_greater_than_or_equal_to_and_less_than_or_equal_to_and_a_multiple_of",
              "Key Size", "512", "1024", "64"));

            Object saved = pl2.get("key_size");
            if (saved != null) pl.put("key_size", saved);
          } else if (size < 1) {
            ec.errorMessage.append(strings.getLocalString(
              "html_err.must_be_greater_than_or_equal_to",
              "Key Size", "1"));

            Object saved = pl2.get("key_size");
            if (saved != null) pl.put("key_size", saved);
          } else
            pl.put("key_size", key_size);
        } catch (NumberFormatException e2) {
          ec.errorMessage.append(strings.getLocalString(
            "html_err.must_be_numeric", "Key Size", key_size));

          Object saved = pl2.get("key_size");
          if (saved != null) pl.put("key_size", saved);
        }
      }
    }

    // Retrieve and validate the Validity parameter
    String validity =
      ec.request.getParameter("validity");
    if (validity == null) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Validity"));

      Object saved = pl2.get("validity");
      if (saved != null) pl.put("validity", saved);
    } else {
      validity = validity.trim();
      if (validity.length() == 0) {
        ec.errorMessage.append(strings.getLocalString("html_err.is_required",
          "Validity"));

        Object saved = pl2.get("validity");
        if (saved != null) pl.put("validity", saved);
      } else {
        int days;
        try {
          days = Integer.parseInt(validity);
          if (days < 1) {
            ec.errorMessage.append(strings.getLocalString(
              "html_err.must_be_greater_than_or_equal_to",
              "Validity", "1"));

            Object saved = pl2.get("validity");
            if (saved != null) pl.put("validity", saved);
          } else
            pl.put("validity", validity);
        } catch (NumberFormatException e3) {
          ec.errorMessage.append(strings.getLocalString(
            "html_err.must_be_numeric", "Validity", validity));

          Object saved = pl2.get("validity");
          if (saved != null) pl.put("validity", saved);
        }
      }
    }

    // Retrieve and validate the Common Name parameter
    String common_name =
      ec.request.getParameter("common_name");
    if (common_name == null) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Common Name"));

      Object saved = pl2.get("common_name");
      if (saved != null) pl.put("common_name", saved);
    } else if (common_name.trim().length() == 0) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Common Name"));

      Object saved = pl2.get("common_name");
      if (saved != null) pl.put("common_name", saved);
    } else
      pl.put("common_name",
        ec.request.getParameter("common_name"));

    // Retrieve and validate the Organization parameter
    String organization =
      ec.request.getParameter("organization");
    if (organization == null) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Organization"));

      Object saved = pl2.get("organization");
      if (saved != null) pl.put("organization", saved);
    } else if (organization.trim().length() == 0) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Organization"));

      Object saved = pl2.get("organization");
      if (saved != null) pl.put("organization", saved);
    } else
      pl.put("organization",
        ec.request.getParameter("organization"));

    // Retrieve and validate the Organization Unit parameter
    String organization_unit =
      ec.request.getParameter("organization_unit");
    if (organization_unit == null) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Organization Unit"));

      Object saved = pl2.get("organization_unit");
      if (saved != null)
        pl.put("organization_unit", saved);
    } else if (organization_unit.trim().length() == 0) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Organization Unit"));

      Object saved = pl2.get("organization_unit");
      if (saved != null)
        pl.put("organization_unit", saved);
    } else
      pl.put("organization_unit",
        ec.request.getParameter(
          "organization_unit"));

    // Retrieve and validate the Locality parameter
    String locality =
      ec.request.getParameter("locality");
    if (locality == null) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Locality/City"));

      Object saved = pl2.get("locality");
      if (saved != null) pl.put("locality", saved);
    } else if (locality.trim().length() == 0) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Locality/City"));

      Object saved = pl2.get("locality");
      if (saved != null) pl.put("locality", saved);
    } else
      pl.put("locality",
        ec.request.getParameter("locality"));

    // Retrieve and validate the State parameter
    String state =
      ec.request.getParameter("state");
    if (state == null) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "State/Province"));

      Object saved = pl2.get("state");
      if (saved != null) pl.put("state", saved);
    } else if (state.trim().length() == 0) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "State/Province"));

      Object saved = pl2.get("state");
      if (saved != null) pl.put("state", saved);
    } else
      pl.put("state",
        ec.request.getParameter("state"));

    // Retrieve and validate the Country parameter
    String country =
      ec.request.getParameter("country");
    if (country == null) {
      ec.errorMessage.append(strings.getLocalString("html_err.is_required",
        "Country"));

      Object saved = pl2.get("country");
      if (saved != null) pl.put("country", saved);
    } else {
      country = country.trim();
      if (country.length() == 0) {
        ec.errorMessage.append(strings.getLocalString("html_err.is_required",
          "Country"));

        Object saved = pl2.get("country");
        if (saved != null) pl.put("country", saved);
      } else {
        // Validate the country parameter
        AdminContext ec2 = new AdminContext(ec.request, ec.response);
        ec2.setSection("country_codes");
        Hashtable pl3 =
          AdminUtils.getTree(ec2);
        if (pl3.containsKey(
          DString.extract(country, ":", 1))) {
          pl.put("country", country);
        } else {
          ec.errorMessage.append(strings.getLocalString(
            "html_err.is_not_valid", "Country", country));

          Object saved = pl2.get("country");
          if (saved != null) pl.put("country", saved);
        }
      }
    }

    // Save the current set of parameters entered by the user
    AdminUtils.saveParameters(ec, "certificates", pl);

    // Return the status of the validation
    if (ec.errorMessage.length() > 0)
      return false;
    else
      return true;
  }

  protected static void generateKeyEntry(AdminContext ec)
    throws ServletException, IOException {
    generateSelfSignedCertificate(ec);
  }

  protected static boolean loadDetails(AdminContext ec) {
    return loadEntryDetails(ec, ec.params);
  }

  // Load the details of the selected keystore entry into the given map
  protected static boolean loadEntryDetails(AdminContext ec, Hashtable pl) {
    Object key = pl.get("key");
    if (key == null) return true;
    String alias = (String) key;
    pl.put("key", alias);
    pl.put("alias", alias);

    try {
      // Open the key store
      KeyStore ks = loadKeyStore(ec);

      // Retrieve fields from the keystore
      pl.put("date", ks.getCreationDate(alias).toString());
      pl.put("provider", ks.getProvider().toString());

      StringBuffer sb = new StringBuffer();

      String template = Utils.getItem("/admin/certificate.tf");

      // Retrieve the certificate chain
      Certificate[] cc;
      if (ks.isKeyEntry(alias))
        // Retrieve the array of certificates authenticating the public key
        cc = ks.getCertificateChain(alias);
      else {
        Certificate certificate = ks.getCertificate(alias);
        if (certificate == null)
          cc = null;
        else {
          cc = new Certificate[1];
          cc[0] = certificate;
        }
      }
      if (cc == null) {
        ec.errorMessage.append(strings.getLocalString(
          "err.unable_to_display", "Certificate", alias));
        return false;
      }

      // Extract information from each certificate in the certificate chain
      for (int i = 0; i < cc.length; i++) {

        // Replace the `%type%' placeholder
        String template2 =
          DString.replace(template, "%type%",
            cc[i].getType());

        // Replace the `%public_key%' and `%public_key_algorithm%'
        //   placeholders
        Key publicKey = cc[i].getPublicKey();
        template2 = DString.replace(template2, "%public_key%",
          publicKey.getFormat());
        template2 =
          DString.replace(template2, "%public_key_algorithm%",
            publicKey.getAlgorithm());

        // Cast the generic Certificate to an X509Certificate instance
        //   for the remaining accessor methods
        X509Certificate x509Certificate = (X509Certificate) cc[i];

        // Replace the `%issuer%' placeholder
        String issuer =
          x509Certificate.getIssuerDN().getName();
        issuer = DString.replace(issuer, ", ", "<br>\n");
        template2 =
          DString.replace(template2, "%issuer%", issuer);

        // Replace the `%subject%' placeholder
        String subject =
          x509Certificate.getSubjectDN().getName();
        subject = DString.replace(subject, ", ", "<br>\n");
        template2 =
          DString.replace(template2, "%subject%", subject);

        // Replace the `%serial_number%' placeholder
        String serial_number =
          Integer.toHexString(
            x509Certificate.getSerialNumber().intValue())
            .toUpperCase();
        template2 =
          DString.replace(template2, "%serial_number%",
            serial_number);

        // Replace the `%is_valid%' placeholder
        String is_valid;
        try {
          x509Certificate.checkValidity();
          is_valid = "Yes";
        } catch (Exception e) {
          is_valid = "No";
        }
        template2 =
          DString.replace(template2, "%is_valid%", is_valid);

        // Replace the `%version%' placeholder
        String version =
          String.valueOf(x509Certificate.getVersion());
        template2 =
          DString.replace(template2, "%version%", version);

        // Replace the `%key_usage%' placeholder
        StringBuffer sb2 = new StringBuffer();
        String key_usage;
        boolean[] keyUsage = x509Certificate.getKeyUsage();
        if (keyUsage == null) {
          key_usage = "&nbsp;";
        } else {
          for (int j = 0; j < keyUsage.length; j++) {
            if (keyUsage[j]) {
              sb2.append(keyUsageNames[j]);
              sb2.append("<br>\n");
            }
          }
          key_usage = sb2.toString();
        }
        template2 =
          DString.replace(template2, "%key_usage%", key_usage);

        // Replace the `%valid_from%' placeholder
        String valid_from =
          x509Certificate.getNotBefore().toString();
        template2 =
          DString.replace(template2, "%valid_from%", valid_from);

        // Replace the `%valid_to%' placeholder
        String valid_to =
          x509Certificate.getNotAfter().toString();
        template2 =
          DString.replace(template2, "%valid_to%", valid_to);

        // Replace the `%tbs_certificate%' placeholder
        sb2.setLength(0);
        byte[] tbsCertificate = x509Certificate.getTBSCertificate();
        for (int j = 0; j < tbsCertificate.length; j++) {
          if ((tbsCertificate[j] & 0xFF) < 16)
            sb2.append('0');
          sb2.append(Integer.toHexString(tbsCertificate[j] & 0xFF)
            .toUpperCase());

          if (((j + 1) % 16) == 0)
            sb2.append('\n');
          else if (((j + 1) % 4) == 0)
            sb2.append(':');
        }
        template2 =
          DString.replace(template2, "%tbs_certificate%",
            sb2.toString());

        // Replace the `%signature%' placeholder
        sb2.setLength(0);
        byte[] signature = x509Certificate.getSignature();
        for (int j = 0; j < signature.length; j++) {
          if ((signature[j] & 0xFF) < 16)
            sb2.append('0');
          sb2.append(
            Integer.toHexString(signature[j] & 0xFF).toUpperCase());

          if (((j + 1) % 16) == 0)
            sb2.append('\n');
          else if (((j + 1) % 4) == 0)
            sb2.append(':');
        }
        template2 =
          DString.replace(template2, "%signature%",
            sb2.toString());

        // Replace the `%signature_algorithm_name%' placeholder
        String signature_algorithm_name =
          x509Certificate.getSigAlgName();
        template2 = DString.replace(template2,
          "%signature_algorithm_name%", signature_algorithm_name);

        // Replace the `%signature_algorithm_oid%' placeholder
        String signature_algorithm_oid =
          x509Certificate.getSigAlgOID();
        template2 = DString.replace(template2,
          "%signature_algorithm_oid%", signature_algorithm_oid);

        // Replace the `%signature_algorithm_parameters%' placeholder
        sb2.setLength(0);
        String signature_algorithm_params;
        byte[] sigAlgParams = x509Certificate.getSigAlgParams();
        if (sigAlgParams == null) {
          signature_algorithm_params = "&nbsp;";
        } else {
          for (int j = 0; j < sigAlgParams.length; j++)
            sb2.append(Integer.toHexString(sigAlgParams[j]).toUpperCase());
          signature_algorithm_params = sb2.toString();
        }
        template2 = DString.replace(template2,
          "%signature_algorithm_parameters%",
          signature_algorithm_params);

        // Replace the `%issuer_unique_id%' placeholder
        sb2.setLength(0);
        String issuer_unique_id;
        boolean[] iui = x509Certificate.getIssuerUniqueID();
        if (iui == null) {
          issuer_unique_id = "&nbsp;";
        } else {
          for (int j = 0; j < iui.length; j++)
            if (iui[j])
              sb2.append('1');
            else
              sb2.append('0');
          issuer_unique_id = sb2.toString();
        }
        template2 =
          DString.replace(template2, "%issuer_unique_id%",
            issuer_unique_id);

        // Replace the `%subject_unique_id%' placeholder
        sb2.setLength(0);
        String subject_unique_id;
        boolean[] sui = x509Certificate.getSubjectUniqueID();
        if (sui == null) {
          subject_unique_id = "&nbsp;";
        } else {
          for (int j = 0; j < sui.length; j++)
            if (sui[j])
              sb2.append('1');
            else
              sb2.append('0');
          subject_unique_id = sb2.toString();
        }
        template2 =
          DString.replace(template2, "%subject_unique_id%",
            subject_unique_id);

        // Replace the `%basic_constraints%' placeholder
        String basic_constraints =
          String.valueOf(x509Certificate.getBasicConstraints());
        template2 = DString.replace(template2,
          "%basic_constraints%", basic_constraints);

        // Replace the `%encoded_certificate%' placeholder
        sb2.setLength(0);
        byte[] encoded = cc[i].getEncoded();
        for (int j = 0; j < encoded.length; j++) {
          if ((encoded[j] & 0xFF) < 16)
            sb2.append('0');
          sb2.append(
            Integer.toHexString(encoded[j] & 0xFF).toUpperCase());

          if (((j + 1) % 16) == 0)
            sb2.append('\n');
          else if (((j + 1) % 4) == 0)
            sb2.append(':');
        }
        template2 =
          DString.replace(template2, "%encoded_certificate%",
            sb2.toString());

        // Replace the `%md5_fingerprints%' placeholder
        sb2.setLength(0);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] md5Digest = md5.digest(encoded);
        for (int j = 0; j < md5Digest.length; j++) {
          if ((md5Digest[j] & 0xFF) < 16)
            sb2.append('0');
          sb2.append(Integer.toHexString(md5Digest[j] & 0xFF)
            .toUpperCase());

          if (((j + 1) % 8) == 0)
            sb2.append('\n');
          else if ((j + 1) < md5Digest.length)
            sb2.append(':');
        }
        template2 =
          DString.replace(template2, "%md5_fingerprints%",
            sb2.toString());

        // Replace the `%sha1_fingerprints%' placeholder
        sb2.setLength(0);
        MessageDigest sha1 = MessageDigest.getInstance("SHA1");
        byte[] sha1Digest = sha1.digest(encoded);
        for (int j = 0; j < sha1Digest.length; j++) {
          if ((sha1Digest[j] & 0xFF) < 16)
            sb2.append('0');
          sb2.append(
            Integer.toHexString(sha1Digest[j] & 0xFF)
              .toUpperCase());

          if (((j + 1) % 8) == 0)
            sb2.append('\n');
          else if ((j + 1) < sha1Digest.length)
            sb2.append(':');
        }
        template2 =
          DString.replace(template2, "%sha1_fingerprints%",
            sb2.toString());

        sb.append(template2);
      }

      pl.put("certificate_chain", sb.toString());

      return true;
    } catch (Exception e) {
      ec.errorMessage.append(strings.getLocalString(
        "err.unable_to_display_exception", "Certificate",
        alias, e.getMessage()));
    }

    return false;
  }

  protected static void deleteKeyStoreEntry(AdminContext ec, String alias)
    throws ServletException, IOException {
    try {
      // Open the key store
      KeyStore ks = loadKeyStore(ec);

      ks.deleteEntry(alias);

      saveKeyStore(ec, ks);
    } catch (Exception e) {
      ec.errorMessage.append(strings.getLocalString(
        "err.unable_to_remove_exception", "Certificate", alias,
        e.getMessage()));
    }
  }

  private static void saveKeyStore(AdminContext ec, KeyStore ks)
    throws ServletException, IOException {

    // Retrieve the keystore parameters
    AdminContext ec2 = new AdminContext(ec.request, ec.response);
    ec2.setSection("keystore");
    Hashtable pl2 = AdminUtils.getTree(ec2);

    // Retrieve the keystore type
    String keystore_type = (String) pl2.get("keystore_type");
    if (keystore_type == null)
      keystore_type = "JKS";

    // Retrieve the path of the keystore file
    String keystore_file = (String) pl2.get("keystore_file");
    if (keystore_file == null)
      keystore_file = "./config/keystore.db";

    // Create a fully qualified path
    if (!Utils.isAbsolutePath(keystore_file)) {

      String corrected = Utils.normalizeUriPath(keystore_file);

      // Strip a leading '.' before appending to the base path
      if (corrected.charAt(0) == '.')
        corrected = corrected.substring(1);

      keystore_file = Utils.concatURIs(iws.basePath, corrected);
    }

    // Retrieve the keystore password
    String keystore_password = (String) pl2.get("keystore_password");
    if (keystore_password == null)
      keystore_password = "password";

    // Write the key store to the file
    try {
      ks.store(
        new FileOutputStream(keystore_file),
        keystore_password.toCharArray());
    } catch (Exception e) {
      throw new ServletException(e.getMessage());
    }
  }

  private static String getKeyStorePassword(AdminContext ec)
    throws ServletException, IOException {

    // Retrieve the keystore parameters
    AdminContext ec2 = new AdminContext(ec.request, ec.response);
    ec2.setSection("keystore");
    Hashtable pl2 = AdminUtils.getTree(ec2);

    // Retrieve the keystore password
    String keystore_password = (String) pl2.get("keystore_password");
    if (keystore_password == null)
      keystore_password = "password";
    return keystore_password;
  }

  private static KeyStore loadKeyStore(AdminContext ec)
    throws ServletException, IOException {

    // Retrieve the keystore parameters
    AdminContext ec2 = new AdminContext(ec.request, ec.response);
    ec2.setSection("keystore");
    Hashtable pl2 = AdminUtils.getTree(ec2);

    // Retrieve the keystore type
    String keystore_type = (String) pl2.get("keystore_type");
    if (keystore_type == null)
      keystore_type = "JKS";

    // Retrieve the path of the keystore file
    String keystore_file = (String) pl2.get("keystore_file");
    if (keystore_file == null)
      keystore_file = "./config/keystore.db";

    // Create a fully qualified path
    if (!Utils.isAbsolutePath(keystore_file)) {

      String corrected = Utils.normalizeUriPath(keystore_file);

      // Strip a leading '.' before appending to the base path
      if (corrected.charAt(0) == '.')
        corrected = corrected.substring(1);

      keystore_file = Utils.concatURIs(iws.basePath, corrected);
    }

    // Retrieve the keystore password
    String keystore_password = (String) pl2.get("keystore_password");
    if (keystore_password == null)
      keystore_password = "password";

    // Create a key store instance; without a file yet (a fresh install) it
    //   starts empty and saveKeyStore creates the file
    try {
      KeyStore ks = KeyStore.getInstance(keystore_type);
      if (new File(keystore_file).exists())
        ks.load(new FileInputStream(keystore_file),
          keystore_password.toCharArray());
      else
        ks.load(null, keystore_password.toCharArray());
      return ks;
    } catch (Exception e) {
      throw new ServletException(e.getMessage());
    }
  }

  private static KeyStore loadCaCertificates(AdminContext ec)
    throws ServletException, IOException {

    // The CA certificates keystore of the running Java installation
    String s =
      System.getProperty("java.home") + "/lib/security/cacerts";

    // Create a `java.io.File' object of this keystore file
    File file = new File(s);
    if (!file.exists())
      throw new ServletException(strings.getLocalString(
        "err.was_not_found", "File", s));

    FileInputStream is = new FileInputStream(file);
    try {
      KeyStore ks = KeyStore.getInstance("JKS");
      ks.load(is, null);
      return ks;
    } catch (Exception e) {
      throw new ServletException(e.getMessage());
    } finally {
      is.close();
    }
  }

  protected static boolean checkEntrySelected(AdminContext ec)
    throws ServletException, IOException {
    String key = ec.request.getParameter("key");
    if (key == null)
      ec.errorMessage.append(strings.getLocalString(
        "err.an_entry_was_not_selected"));
    else {
      key = key.trim();
      if (key.length() == 0)
        ec.errorMessage.append(strings.getLocalString(
          "err.an_entry_was_not_selected"));
      else {
        ec.params.put("key", key);
        return true;
      }
    }

    return false;
  }

  private static void exportCertificate(AdminContext ec)
    throws ServletException, IOException {
    String template =
      Utils.getItem("/admin/certificate_export_results.html");

    Hashtable pl = ec.params;
    String key = AdminResources.encodeHtml((String) pl.get("key"));
    String filename = key + ".cer";

    template =
      DString.replace(template, "%filename%", filename);
    template = DString.replace(template, "%key%", key);
    template =
      DString.replace(template, "%action%", "export_results");
    template = DString.replace(template, "%message%",
      strings.getLocalString("err.was_exported", "File",
        filename));

    AdminUtils.sendPage(ec, template);
  }

  protected static void handleExportAction(AdminContext ec)
    throws ServletException, IOException {

    ec.setSection("certificate_entry");

    // Retrieve the optional button pressed by the user and used to process
    //   the incoming request
    String button = AdminUtils.getCommand(ec);
    if (button == null) button = "ok";

    if (button.equals("ok")) {
      showCertificateList(ec);
      return;
    }

    if (button.equals("export_results")) {
      writeCertificateChain(ec);
      return;
    }

    if (button.equals("export_request_results")) {
      writeCertificateRequest(ec);
      return;
    }

    // Else, show the certificate list
    showCertificateList(ec);
  }

  private static void writeCertificateChain(AdminContext ec)
    throws ServletException, IOException {
    KeyStore ks = loadKeyStore(ec);

    // Retrieve the certificate chain
    String key =
      ec.request.getParameter("key");
    Certificate[] cc;
    try {
      if (ks.isKeyEntry(key))
        // Retrieve the array of certificates authenticating the public key
        cc = ks.getCertificateChain(key);
      else {
        Certificate certificate = ks.getCertificate(key);
        if (certificate == null)
          cc = null;
        else {
          cc = new Certificate[1];
          cc[0] = certificate;
        }
      }
    } catch (Exception e) {
      throw new ServletException(e.getMessage());
    }

    if (cc == null)
      throw new ServletException(strings.getLocalString(
        "err.unable_to_display", "Certificate", key));

    String pathInfo = ec.request.getPathInfo();
    ec.response.setContentType(iws
      .getMimeType(pathInfo));

    // Retrieve the stream which will contain the certificate chain
    ServletOutputStream out =
      ec.response.getOutputStream();

    // Write each certificate in the certificate chain
    for (int i = 0; i < cc.length; i++) {

      // Retrieve the certificate in binary form
      byte[] b;
      try {
        b = cc[i].getEncoded();
      } catch (Exception e) {
        throw new ServletException(e.getMessage());
      }

      byte[] base64 = Codecs.base64Encode(b);

      out.println(
        "-----BEGIN CERTIFICATE-----");

      // Split the Base64 encoded certificate in lines of 76 characters
      for (int j = 0; j < base64.length; j++) {

        out.print((char) base64[j]);

        if ((j + 1) % 76 == 0)
          out.println();

      }

      if (base64.length % 76 != 0)
        out.println();

      out.println(
        "-----END CERTIFICATE-----");

    }
  }

  private static void showImportForm(AdminContext ec)
    throws ServletException, IOException {
    ec.setSection("certificate_import");

    String template = Utils.getItem("/admin/certificate_import.html");
    template = DString.replace(template, "%error_message%",
      ec.errorMessage.toString());


    String alias = (String) ec.params.get("alias");
    if (alias == null)
      alias = "";
    template =
      DString.replace(template, "%alias%", alias);

    String check_cacerts =
      (String) ec.params.get("check_cacerts");
    if (check_cacerts == null)
      check_cacerts = "n";
    if (check_cacerts.equalsIgnoreCase("y"))
      template = DString.replace(template,
        "%check_cacerts%", "CHECKED");
    else
      template = DString.replace(template,
        "%check_cacerts%", "");

    String ignore_warnings =
      (String) ec.params.get("ignore_warnings");
    if (ignore_warnings == null)
      ignore_warnings = "n";
    if (ignore_warnings.equalsIgnoreCase("y"))
      template = DString.replace(template,
        "%ignore_warnings%", "CHECKED");
    else
      template = DString.replace(template,
        "%ignore_warnings%", "");

    // Create the new HTTP response page
    AdminUtils.sendPage(ec, template);
  }

  private static boolean readImportParams(AdminContext ec)
    throws ServletException, IOException {
    boolean valid = true;

    // Reset the error message
    ec.errorMessage.setLength(0);

    // Retrieve the map of parameters that should be persisted
    Hashtable pl = ec.params;

    // Retrieve the check_cacerts parameter
    String check_cacerts =
      ec.request.getParameter("check_cacerts");
    if (check_cacerts == null)
      check_cacerts = "n";
    pl.put("check_cacerts", check_cacerts);

    // Retrieve the ignore_warnings parameter
    String ignore_warnings =
      ec.request.getParameter("ignore_warnings");
    if (ignore_warnings == null)
      ignore_warnings = "n";
    pl.put("ignore_warnings", ignore_warnings);

    // Retrieve and validate the Alias parameter
    String alias =
      ec.request.getParameter("alias");
    if (alias == null) {
      valid = false;

      ec.errorMessage.append(strings.getLocalString(
        "html_err.is_required", "Alias"));
    } else {
      alias = alias.trim();
      if (alias.length() == 0) {
        valid = false;

        ec.errorMessage.append(strings.getLocalString(
          "html_err.is_required", "Alias"));
      } else {
        pl.put("alias", alias);
      }
    }

    // Retrieve and validate the File Name parameter
    String file_name =
      ec.request.getParameter("file_name");
    if (file_name == null) {
      valid = false;

      ec.errorMessage.append(strings.getLocalString(
        "html_err.is_required", "File Name"));
    } else {
      file_name = file_name.trim();
      if (file_name.length() == 0) {
        valid = false;

        ec.errorMessage.append(strings.getLocalString(
          "html_err.is_required", "File Name"));
      } else if (!AdminUtils.isUpload(file_name)) {
        // Only an upload, saved in the temporary directory, is imported
        //   (and then deleted)
        valid = false;

        ec.errorMessage.append(strings.getLocalString(
          "html_err.is_not_valid", "File Name",
          AdminResources.encodeHtml(file_name)));
      } else {
        pl.put("file_name", file_name);
      }
    }

    // Return the status of the validation
    if (ec.errorMessage.length() > 0)
      return false;

    return valid;
  }

  private static boolean importCertificate(AdminContext ec)
    throws ServletException, IOException {
    File file = null;

    // BufferedInputStream holding certificate file contents
    BufferedInputStream bis = null;

    Hashtable pl = ec.params;

    // User's local alias of the certificate to import
    String alias = (String) pl.get("alias");

    try {
      // File containing the certificate (chain) to import
      String file_name = (String) pl.get("file_name");
      file = new File(file_name);

      bis = new BufferedInputStream(
        new FileInputStream(file_name));

      KeyStore ks = loadKeyStore(ec);

      boolean imported;
      if (ks.isKeyEntry(alias))
        imported = importKeyEntryReply(ec, ks, alias, bis);
      else
        imported = importTrustedCertificate(ec, ks, alias, bis);

      if (imported) {
        saveKeyStore(ec, ks);
        return true;
      } else
        return false;
    } catch (Exception e) {
      ec.errorMessage.append(strings.getLocalString(
        "err.unable_to_import_exception", "Certificate", alias,
        e.getMessage()));
    } finally {
      if (bis != null)
        try {
          bis.close();
        } catch (Exception e) {}

      // The imported file is removed afterwards
      if (file != null)
        try {
          file.delete();
        } catch (Exception e) {}
    }

    return false;
  }

  // Imports a reply to a key pair entry in the keystore, given as X.509
  //   certificates, replacing the certificate chain stored under that alias.
  //
  // Parameters:
  //   ec                  the action context
  //   ks                  KeyStore instance
  //   alias               the alias of the key pair entry
  //   is                  the input stream from which the certificates
  //                         are read
  //
  // Returns:             true if import operation is successful,
  //                      false otherwise
  //
  protected static boolean importKeyEntryReply(AdminContext ec, KeyStore ks,
    String alias, BufferedInputStream is) throws Exception {

    // Retrieve the keystore key
    String keystore_password = getKeyStorePassword(ec);

    Key key = ks.getKey(alias,
      keystore_password.toCharArray());

    // Check whether alias is a key entry
    if (!(key instanceof PrivateKey))
      throw new Exception(strings.getLocalString(
        "err.certificate_does_not_contain_a_private_key", alias));

    PrivateKey pkey = (PrivateKey) key;

    Certificate cert = ks.getCertificate(alias);
    if (cert == null)
      throw new Exception(strings.getLocalString(
        "err.certificate_does_not_contain_a_private_key", alias));

    // Read the certificate reply
    CertificateFactory factory = CertificateFactory
      .getInstance("X.509");
    Collection collection = factory.generateCertificates(is);
    Certificate[] np;

    if (collection.isEmpty())
      throw new Exception(strings.getLocalString(
        "err.certificate_was_not_found"));
    else {
      np = (Certificate[]) collection.toArray(new Certificate[0]);
      if (np.length == 1) {
        // Build a trusted certificate chain
        np = buildCertificateChain(ec, ks, alias, cert, np[0]);
      } else {
        // Build an ordered certificate chain
        np = buildChainFromArray(ec, ks, alias, cert, np);
      }
    }

    if (np == null) return false;

    // Save the new certificate chain
    ks.setKeyEntry(alias, pkey, keystore_password.toCharArray(), np);

    return true;
  }

  // Builds a certificate chain for a single certificate reply by following
  // the issuers through the certificates of the keystore and, optionally,
  // of the CA certificates keystore, up to a self-signed certificate.
  //
  // Parameters:
  //   ec                  the action context
  //   ks                  KeyStore instance
  //   alias               the alias of the entry
  //   cert                the certificate currently stored, or null
  //   reply               the certificate reply
  //
  // Returns:             the certificate chain, starting with the reply
  //
  private static Certificate[] buildCertificateChain(AdminContext ec,
    KeyStore ks, String alias, Certificate cert, Certificate reply)
    throws Exception {

    if (cert != null) {
      if (!cert.getPublicKey().equals(reply.getPublicKey()))
        throw new Exception(strings.getLocalString(
          "err.public_keys_do_not_match"));

      if (cert.equals(reply))
        throw new Exception(strings.getLocalString(
          "err.already_exists", "Certificate", alias));
    }

    Hashtable subjectCerts = null;

    // Index the X.509 certificates in the keystore by subject
    if (ks.size() > 0) {
      subjectCerts = new Hashtable();
      indexCertificatesBySubject(ks, subjectCerts);
    }

    Object check_cacerts = ec.params.get("check_cacerts");
    if (check_cacerts == null) check_cacerts = "n";
    boolean enabled = ((String) check_cacerts).equalsIgnoreCase("y");

    if (enabled) {
      // Also index the certificates of the CA certificates keystore
      KeyStore caks = loadCaCertificates(ec);
      if ((caks != null) && (caks.size() > 0)) {
        if (subjectCerts == null) subjectCerts = new Hashtable();
        indexCertificatesBySubject(caks, subjectCerts);
      }
    }

    Vector vtemp = new Vector();

    // Collect the chain of issuers of the reply
    boolean bReturn = collectIssuerChain(
      (X509Certificate) reply, vtemp, subjectCerts);

    if (!bReturn)
      throw new Exception(strings.getLocalString(
        "err.unable_to_build_certificate_chain"));

    // The collected chain ends with the reply, so reverse it
    Certificate[] np = new Certificate[vtemp.size()];
    int i = 0;
    for (int s = vtemp.size() - 1; s >= 0; s--) {
      np[i++] = (Certificate) vtemp.elementAt(s);
    }

    return np;
  }

  // Recursively collects the issuers of a certificate up to a self-signed
  // certificate, using the certificates indexed by subject.
  //
  // Parameters:
  //   cert                the certificate whose issuers are searched
  //   vtemp               the vector that receives the chain, starting
  //                         with the self-signed certificate
  //   subjectCerts        the certificates indexed by subject
  //
  // Returns:             true if the chain was successfully constructed,
  //                      false otherwise
  //
  private static boolean collectIssuerChain(X509Certificate cert,
    Vector vtemp, Hashtable subjectCerts) {
    // Trivial case, this is a self-signed certificate
    Principal subjectDN = cert.getSubjectDN();
    Principal issuerDN = cert.getIssuerDN();
    if (subjectDN.equals(issuerDN)) {
      vtemp.addElement(cert);
      return true;
    }

    Vector vector = (Vector) subjectCerts.get(issuerDN);
    if (vector == null)
      return false;

    for (Enumeration e = vector.elements(); e.hasMoreElements();) {
      X509Certificate nextCert = (X509Certificate) e.nextElement();
      PublicKey publickey = nextCert.getPublicKey();

      try {
        cert.verify(publickey);
      } catch (Exception e2) {
        continue;
      }

      boolean bReturn = collectIssuerChain(nextCert, vtemp,
        subjectCerts);

      // If not true try the other certificates in the vector...
      if (bReturn) {
        vtemp.addElement(cert);
        return true;
      }
    }

    return false;
  }

  // Adds the X.509 certificates of a keystore to a table of vectors
  //   keyed by the subject DN.
  //
  // Parameters:
  //   keyStore              KeyStore instance
  //   subjectCerts          the table keyed by subject DN
  //
  private static void indexCertificatesBySubject(KeyStore keyStore,
    Hashtable subjectCerts) throws Exception {

    for (Enumeration e = keyStore.aliases(); e.hasMoreElements();) {
      String alias = (String) e.nextElement();
      Certificate nextCert = keyStore.getCertificate(alias);

      if (nextCert != null) {
        Principal subjectDN =
          ((X509Certificate) nextCert).getSubjectDN();

        Vector v = (Vector) subjectCerts.get(subjectDN);
        if (v == null) {
          v = new Vector();
          v.addElement(nextCert);
        } else {
          // Check if the certificate is already within the vector
          if (!v.contains(nextCert))
            v.addElement(nextCert);
        }

        subjectCerts.put(subjectDN, v);
      }
    }
  }

  // Orders and verifies a certificate reply containing several
  // certificates, starting with the certificate whose public key matches
  // the one of the given keystore certificate.
  //
  // Parameters:
  //   ec           the action context
  //   ks           KeyStore instance
  //   alias        the alias of the key pair entry
  //   cert         the certificate currently stored under the alias
  //   cc           the certificates of the reply
  //
  // Returns:       the ordered certificate chain
  //
  private static Certificate[] buildChainFromArray(AdminContext ec,
    KeyStore ks, String alias, Certificate cert, Certificate[] cc)
    throws Exception {

    // Get the public key of the keystore certificate
    PublicKey publickey = cert.getPublicKey();

    // Find the certificate of the reply carrying this public key
    int i;
    for (i = 0; i < cc.length; i++) {
      // Compare public keys
      if (publickey.equals(cc[i].getPublicKey())) {
        break;
      }
    }
    if (i == cc.length)
      throw new Exception(strings.getLocalString(
        "err.certificate_does_not_contain_a_public_key", alias));

    // Move the matching certificate to the front of the chain
    Certificate temp = cc[0];
    cc[0] = cc[i];
    cc[i] = temp;

    // Reorder the remaining certificates so that each one is followed
    //   by the certificate of its issuer
    Principal principal = ((X509Certificate) cc[0]).getIssuerDN();
    for (int j = 1; j < cc.length - 1; j++) {
      int k;
      for (k = j; k < cc.length; k++) {
        // Comparing subject with an issuer name...
        if (((X509Certificate) cc[k]).getSubjectDN().equals(principal)) {
          break;
        }
      }
      if (k == cc.length)
        throw new Exception(strings.getLocalString(
          "err.certificate_does_not_contain_a_complete_certificate_chain"));

      // Swap these certificates in order to move up this certificate chain
      temp = cc[j];
      cc[j] = cc[k];
      cc[k] = temp;

      // Update the search criteria
      principal = ((X509Certificate) cc[j]).getIssuerDN();
    }

    // Verify each certificate with the public key of the next certificate
    //   in the chain
    for (int j = 0; j < cc.length - 1; j++) {
      PublicKey pk = cc[j + 1].getPublicKey();
      try {
        cc[j].verify(pk);
      } catch (Exception e) {
        throw new Exception(strings.getLocalString(
          "err.certificate_chain_does_not_verify", e.getMessage()));
      }
    }

    Object check_cacerts = ec.params.get("check_cacerts");
    if (check_cacerts == null) check_cacerts = "n";
    boolean check_cacerts_e =
      ((String) check_cacerts).equalsIgnoreCase("y");

    KeyStore caks = null;
    if (check_cacerts_e) caks = loadCaCertificates(ec);

    // Check whether we can trust this certificate chain
    Certificate rootcert = cc[cc.length - 1];
    boolean trusted = false;
    if (ks.getCertificateAlias(rootcert) != null) {
      trusted = true;
    } else if ((caks != null) && (caks.getCertificateAlias(cert) != null)) {
      trusted = true;
    } else {
      Certificate certByCA = null;
      if (caks != null) {
        for (Enumeration e2 = caks.aliases(); e2.hasMoreElements();) {
          String alias2 = (String) e2.nextElement();
          certByCA = caks.getCertificate(alias2);
          if (certByCA != null) {
            try {
              rootcert.verify(certByCA.getPublicKey());
              trusted = true;
              break;
            } catch (Exception ge) {}
          }
        }
      }

      if (!trusted) {
        Object ignore_warnings =
          ec.params.get("ignore_warnings");
        if (ignore_warnings == null) ignore_warnings = "n";
        boolean ignore_warnings_e =
          ((String) ignore_warnings).equalsIgnoreCase("y");

        if (!ignore_warnings_e)
          throw new Exception(strings.getLocalString(
            "err.certificate_is_not_trusted"));
      } else {
        // The last certificate was signed by a CA certificate; unless it is
        //   self-signed, append that CA certificate to the chain
        if (!(((X509Certificate) rootcert)
          .getSubjectDN().equals(((X509Certificate) rootcert)
          .getIssuerDN()))) {
          Certificate[] newChain = new Certificate[cc.length + 1];
          System.arraycopy(cc, 0, newChain, 0, cc.length);
          newChain[newChain.length - 1] = certByCA;
          cc = newChain;
        }
      }
    }

    return cc;
  }

  // Imports a certificate read from the specified input stream into the
  // keystore, under the specified alias.
  //
  // Parameters:
  //   ec                  the action context
  //   ks                  KeyStore instance
  //   alias               the alias to associate with the certificate
  //   is                  the input stream from which the certificate is to
  //                         be read
  //
  // Returns:             true if import operation is successful,
  //                      false otherwise
  //
  private static boolean importTrustedCertificate(AdminContext ec,
    KeyStore ks, String alias, BufferedInputStream is) throws Exception {

    // Check whether the keystore already contains an entry with
    //   the specified alias
    if (ks.containsAlias(alias))
      throw new Exception(strings.getLocalString(
        "err.already_exists", "Certificate", alias));

    // Instantiating the certificate factory
    CertificateFactory factory = null;

    // Try to read the certificate from the specified input stream
    X509Certificate cert;
    try {
      factory = CertificateFactory.getInstance("X.509");
      cert = (X509Certificate) factory.generateCertificate(is);
    } catch (Exception ge) {
      throw new Exception(strings.getLocalString(
        "err.import_is_not_an_x_509_certificate"));
    }

    // Check whether warnings about the certificate's trustworthiness
    //   should be ignored
    Object ignore_warnings = ec.params.get("ignore_warnings");
    if (ignore_warnings == null) ignore_warnings = "n";
    boolean ignore_warnings_e =
      ((String) ignore_warnings).equalsIgnoreCase("y");

    // Check whether the keystore already contains this certificate
    String certAlias = ks.getCertificateAlias(cert);
    if (certAlias == null) {
      // Check, if it is a self signed certificate
      if (cert.getSubjectDN().equals(cert.getIssuerDN())) {
        // Verify the certificate
        cert.verify(cert.getPublicKey());

        Object check_cacerts = ec.params.get("check_cacerts");
        if (check_cacerts == null) check_cacerts = "n";
        boolean check_cacerts_e =
          ((String) check_cacerts).equalsIgnoreCase("y");

        if (check_cacerts_e) {
          KeyStore caks = loadCaCertificates(ec);
          if (caks != null) {
            certAlias = caks.getCertificateAlias(cert);

            if ((certAlias != null) && (!ignore_warnings_e))
              throw new Exception(strings.getLocalString(
                "err.certificate_already_exists_in_ca_keystore",
                certAlias));
          }
        }

        // A certificate not found in the `cacerts' keystore is not
        //   trusted unless warnings are ignored
        if ((certAlias == null) && (!ignore_warnings_e))
          throw new Exception(strings.getLocalString(
            "err.certificate_is_not_trusted"));

        // Import the certificate
        ks.setCertificateEntry(alias, cert);
        return true;
      } else {
        // Try to build a chain
        try {
          buildCertificateChain(ec, ks, alias, null, cert);
          // Add the certificate
          ks.setCertificateEntry(alias, cert);
          return true;
        } catch (Exception e) {
          if (!ignore_warnings_e) return false;
        }

        // Add the certificate even if it's not trustworthy
        ks.setCertificateEntry(alias, cert);
        return true;
      }
    } else {
      if (!ignore_warnings_e)
        throw new Exception(strings.getLocalString(
          "err.certificate_already_exists_in_keystore_under_a_different_alias",
          certAlias));
    }

    // Add the certificate
    ks.setCertificateEntry(alias, cert);
    return true;
  }

  protected static void handleImportAction(AdminContext ec)
    throws ServletException, IOException {

    ec.setSection("certificate_import");

    // Retrieve the optional button pressed by the user and used to process
    //   the incoming request
    String button = AdminUtils.getCommand(ec);
    if (button == null) button = "ok";

    if (button.equals("help")) {
      AdminUtils.showHelp(ec, "certificates", "#import");
      return;
    }

    if (button.equals("ok")) {
      if (readImportParams(ec))
        if (importCertificate(ec)) {
          showCertificateList(ec);
          return;
        }
    } else if (button.equals("cancel")) {
      showCertificateList(ec);
      return;
    }

    // Else, regenerate the import form for display
    showImportForm(ec);
  }

  private static void exportCertificateRequest(AdminContext ec)
    throws ServletException, IOException {
    String template =
      Utils.getItem("/admin/certificate_export_results.html");

    Hashtable pl = ec.params;
    String key = AdminResources.encodeHtml((String) pl.get("key"));

    String filename = key + ".csr";
    template =
      DString.replace(template, "%filename%", filename);
    template = DString.replace(template, "%key%", key);
    template = DString.replace(template, "%action%",
      "export_request_results");
    template = DString.replace(template, "%message%",
      strings.getLocalString("err.was_exported", "File",
        filename));

    AdminUtils.sendPage(ec, template);
  }

  private static void writeCertificateRequest(AdminContext ec)
    throws ServletException, IOException {

    String key =
      ec.request.getParameter("key");
    byte[] csr = generateCertificateRequest(ec, key);

    byte[] base64 = Codecs.base64Encode(csr);

    String pathInfo = ec.request.getPathInfo();
    ec.response.setContentType(iws
      .getMimeType(pathInfo));

    // Retrieve the stream which will contain the certificate request
    ServletOutputStream out =
      ec.response.getOutputStream();

    out.println(
      "-----BEGIN NEW CERTIFICATE REQUEST-----");

    // Split the Base64 encoded certificate request in lines
    // of 76 characters
    for (int i = 0; i < base64.length; i++) {

      out.print((char) base64[i]);

      if ((i + 1) % 76 == 0)
        out.println();

    }

    if (base64.length % 76 != 0)
      out.println();

    out.println(
      "-----END NEW CERTIFICATE REQUEST-----");
  }

  private static byte[] generateCertificateRequest(AdminContext ec,
    String alias) throws ServletException, IOException {

    KeyStore ks = loadKeyStore(ec);

    // Retrieve the keystore key
    String keystore_password = getKeyStorePassword(ec);

    try {
      Key key = ks.getKey(alias,
        keystore_password.toCharArray());
      if (!(key instanceof PrivateKey))
        throw new ServletException(strings.getLocalString(
          "err.certificate_does_not_contain_a_private_key", alias));
      PrivateKey pkey = (PrivateKey) key;

      Certificate cert = ks.getCertificate(alias);

      PKCS10 req = new PKCS10(cert.getPublicKey());
      Signature sig = Signature
        .getInstance(((X509Certificate) cert).getSigAlgName());
      sig.initSign(pkey);

      X500Name subject = new X500Name(
        ((X509Certificate) cert).getSubjectDN().toString());

      req.encodeAndSign(subject, pkey, sig.getAlgorithm());

      return req.getEncoded();
    } catch (Exception e) {
      throw new ServletException(e.getMessage());
    }
  }

  private static void generateSelfSignedCertificate(AdminContext ec)
    throws ServletException, IOException {
    Hashtable pl = ec.params;

    // Retrieve the alias of the certificate to add to the keystore
    String alias = (String) pl.get("alias");

    // Retrieve algorithm used to generate the private key
    String keyAlgorithm = (String) pl.get("key_algorithm");
    String signatureAlgorithm;
    if (keyAlgorithm.equalsIgnoreCase("DSA"))
      signatureAlgorithm = "SHA1WithDSA";
    else
      signatureAlgorithm = "MD5WithRSA";

    // Format the DN of this new certificate; each value is escaped (RFC 2253)
    //   so that a comma or plus sign stays part of it
    StringBuffer sb = new StringBuffer();

    String commonName = (String) pl.get("common_name");
    sb.append("CN=");
    sb.append(Rdn.escapeValue(commonName.trim()));

    String organization = (String) pl.get("organization");
    sb.append(", O=");
    sb.append(Rdn.escapeValue(organization.trim()));

    String organizationUnit = (String) pl.get("organization_unit");
    sb.append(", OU=");
    sb.append(Rdn.escapeValue(organizationUnit.trim()));

    String locality = (String) pl.get("locality");
    sb.append(", L=");
    sb.append(Rdn.escapeValue(locality.trim()));

    String state = (String) pl.get("state");
    sb.append(", S=");
    sb.append(Rdn.escapeValue(state.trim()));

    String country = (String) pl.get("country");
    country = DString.extract(country, ":", 1);
    sb.append(", C=");
    sb.append(country);

    String dn = sb.toString();

    // Retrieve the size of the private/public keys
    String key_size_s = (String) pl.get("key_size");
    int keySize;
    try {
      keySize = Integer.parseInt(key_size_s);
    } catch (NumberFormatException e1) {
      throw new ServletException(strings.getLocalString(
        "err.must_be_numeric", "key_size", key_size_s));
    }

    // Retrieve the number of days for which the certificate is valid
    String validity_s = (String) pl.get("validity");
    int validity;
    try {
      validity = Integer.parseInt(validity_s);
    } catch (NumberFormatException e1) {
      throw new ServletException(strings.getLocalString(
        "err.must_be_numeric", "validity", validity_s));
    }

    KeyStore ks = loadKeyStore(ec);

    // Retrieve the keystore key
    String keystore_password = getKeyStorePassword(ec);

    try {
      CertAndKeyGen cakg =
        new CertAndKeyGen(keyAlgorithm, signatureAlgorithm);

      cakg.generate(keySize);
      PrivateKey privateKey = cakg.getPrivateKey();

      Certificate[] chain = new X509Certificate[1];
      chain[0] = cakg.getSelfCertificate(
        new X500Name(dn), validity * 24 * 60 * 60);

      ks.setKeyEntry(alias, privateKey,
        keystore_password.toCharArray(), chain);
    } catch (Exception e1) {
      throw new ServletException(e1.getMessage());
    }

    saveKeyStore(ec, ks);
  }

// Static Initializers ---------------------------------------------------------

  // Names of the bits of the X.509 KeyUsage extension; a bit that is set
  //   is displayed with its corresponding label
  private static final String[] keyUsageNames = {
    "digitalSignature",
    "nonRepudiation",
    "keyEncipherment",
    "dataEncipherment",
    "keyAgreement",
    "keyCertSign",
    "cRLSign",
    "encipherOnly",
    "decipherOnly"
  };

}
