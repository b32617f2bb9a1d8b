package com.ixlator.android.media.acnlp.data;

/**
 * One way to reach a recognized user: the contact and its numbers.
 */
public class AcNlpUserOption {
    public String contactId;
    public String extension;
    public String home;
    public String mobile;
    public String department;
}
