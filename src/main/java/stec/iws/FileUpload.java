package stec.iws;

/**
 * A file of a multipart/form-data request, as MultiPartForm.parse returns it: saved to the
 * folder given to parse, or held in memory when no folder was given.
 */
public class FileUpload {

    private static final String COPYRIGHT = "Copyright (c) 1998-2001 Example Software. All rights reserved.";

    /** Content type of the part (application/octet-stream when the part has none). */
    String contentType;

    /** File name the client sent. */
    String originalFilename;

    /** The file's bytes when it was not saved. */
    byte[] data;

    /** Path of the saved file. */
    String filename;

    /**
     * Only a saved upload has a path. The bytes of one held in memory are in data.
     */
    public String getFilename() {
        return filename;
    }

}
