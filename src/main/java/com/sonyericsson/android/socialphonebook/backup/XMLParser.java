/*
 * A SAX handler that turns a backup XML stream of Contact and Call elements into Contact and
 * CallLog objects. startElement sets a flag per open element and creates the model object it
 * starts. characters gathers text into one shared buffer or sets short fields directly. endElement
 * stores the buffered text on the object the flags select, then clears the buffer. Finished
 * contacts not already in the database, and finished call logs, are put into the caller's list,
 * and contacts are handed in batches to the DatabaseWriter to bound memory use.
 */
package com.sonyericsson.android.socialphonebook.backup;

import android.text.TextUtils;

import com.sonyericsson.android.socialphonebook.backup.model.Address;
import com.sonyericsson.android.socialphonebook.backup.model.CallLog;
import com.sonyericsson.android.socialphonebook.backup.model.Contact;
import com.sonyericsson.android.socialphonebook.backup.model.Email;
import com.sonyericsson.android.socialphonebook.backup.model.IM;
import com.sonyericsson.android.socialphonebook.backup.model.Organization;
import com.sonyericsson.android.socialphonebook.backup.model.Phone;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class XMLParser extends DefaultHandler {

    /**
     * Each flag is set by the start tag of the element it names and cleared by its end tag;
     * together they tell characters and endElement which elements enclose the current text.
     */
    private boolean mContactFlag = false;

    private boolean mCallLogFlag = false;

    /**
     * The ID, Name, Number and Type flags serve contacts, call logs and their sub-items alike, so
     * their meaning depends on which container flag is also set.
     */
    private boolean mIdFlag = false;

    private boolean mNameFlag = false;

    private boolean mPhoneFlag = false;

    private boolean mNumberFlag = false;

    private boolean mTypeFlag = false;

    private boolean mAddressFlag = false;

    private boolean mPoBoxFlag = false;

    private boolean mStreetFlag = false;

    private boolean mCityFlag = false;

    private boolean mPostalCodeFlag = false;

    private boolean mStateFlag = false;

    private boolean mCountryFlag = false;

    private boolean mEmailFlag = false;

    private boolean mImFlag = false;

    private boolean mImProtocolFlag = false;

    private boolean mOrganizationFlag = false;

    private boolean mTitleFlag = false;

    private boolean mNotesFlag = false;

    private boolean mCallDATE = false;

    private boolean mCallDURATION = false;

    private boolean mCallNew = false;

    private boolean mCallNumberType = false;

    private boolean mCallNumberLabel = false;

    /**
     * Holds both Contact and CallLog objects, hence a raw list; when it is null nothing is
     * collected and no batch is saved.
     */
    private ArrayList mList = null;

    private Phone mPhone = null;

    private Contact mContact = null;

    private CallLog mCallLog = null;

    private Address mAddress = null;

    private Email mEmail = null;

    private IM mIm = null;

    private Organization mOrganization = null;

    private DatabaseWriter mDatabaseWriter = null;

    /**
     * Used only to read free heap when deciding whether to flush the contact batch.
     */
    private Runtime mRuntime = null;

    /**
     * Text of the element being read; SAX may deliver it over several characters calls, so it
     * accumulates here and is cleared after every end tag.
     */
    private StringBuffer mCharactersBuffer = null;

    /**
     * The caller's list is filled in place, and whatever has not been flushed to the writer is
     * still in it when parsing ends.
     */
    public XMLParser(ArrayList list, DatabaseWriter databaseWriter) {
        mList = list;
        mDatabaseWriter = databaseWriter;
        mRuntime = Runtime.getRuntime();
        mCharactersBuffer = new StringBuffer();
    }

    @Override
    public void startElement(String uri, String name, String qname, Attributes atts)
            throws SAXException {

        // Tags are matched on the local name, which SAX leaves empty when namespace processing is
        // off; then every start tag is ignored and every end tag only clears the buffer.
        if (!TextUtils.isEmpty(name)) {
            // Contact info
            if (name.equals("Contact")) {
                mContactFlag = true;
                mContact = new Contact();
            } else if (name.equals("ID")) {
                mIdFlag = true;
            } else if (name.equals("Name")) {
                mNameFlag = true;
            }
            // Phone numbers info
            else if (name.equals("Phone")) {
                mPhoneFlag = true;
            } else if (name.equals("Number")) {
                // A new Phone is created at each Number start inside Phone and added to the
                // contact when the following Type closes, so Number must come before Type.
                mNumberFlag = true;
                if (mPhoneFlag) {
                    mPhone = new Phone(null, null);
                }
            } else if (name.equals("Type")) {
                mTypeFlag = true;
            }
            // Address info
            else if (name.equals("Address")) {
                // Address has three roles: inside Email it holds the email address, inside Im the
                // IM name, and elsewhere it is the container of a postal address, so Email or Im
                // must already be open for the first two.
                mAddressFlag = true;
                if (mEmailFlag) {
                    mEmail = new Email(null, null);
                } else if (mImFlag) {
                    mIm = new IM();
                } else {
                    mAddress = new Address();
                }
            } else if (name.equals("POBox")) {
                mPoBoxFlag = true;
            } else if (name.equals("Street")) {
                mStreetFlag = true;
            } else if (name.equals("City")) {
                mCityFlag = true;
            } else if (name.equals("PostalCode")) {
                mPostalCodeFlag = true;
            } else if (name.equals("State")) {
                mStateFlag = true;
            } else if (name.equals("Country")) {
                mCountryFlag = true;
            }
            // Email start tags
            else if (name.equals("Email")) {
                mEmailFlag = true;
            }
            // IM START tags
            else if (name.equals("Im")) {
                mImFlag = true;
            } else if (name.equals("Protocol")) {
                mImProtocolFlag = true;
            }// Organization START tags
            else if (name.equals("Organization")) {
                mOrganizationFlag = true;
            } else if (name.equals("Title")) {
                // Each Title start begins a new Organization, replacing one made by an earlier
                // Name end, so a Name placed before its Title is lost.
                mTitleFlag = true;
                mOrganization = new Organization();
            } else if (name.equals("Notes")) {
                mNotesFlag = true;
            }
            // Call log tag
            else if (name.equals("Call")) {
                mCallLogFlag = true;
                mCallLog = new CallLog();
            } else if (name.equals("Date")) {
                mCallDATE = true;
            } else if (name.equals("Duration")) {
                mCallDURATION = true;
            } else if (name.equals("New")) {
                mCallNew = true;
            } else if (name.equals("NumberType")) {
                mCallNumberType = true;
            } else if (name.equals("NumberLabel")) {
                mCallNumberLabel = true;
            }

        }
    }

    @Override
    public void endElement(String uri, String name, String qname) throws SAXException {
        if (TextUtils.isEmpty(name)) {
            mCharactersBuffer.delete(0, mCharactersBuffer.length());
        } else {

            if (name.equals("Contact")) {
                mContactFlag = false;
                if (mList != null) {
                    // Contacts the writer reports as already stored are dropped, so they are not
                    // restored twice.
                    if (mContact != null && !mDatabaseWriter.contactExists(mContact)) {
                        mList.add(mContact);
                    }

                    // Flushes when the list holds more than 25 items, or more than 2 while free
                    // heap is under 1 MiB (1048576 bytes). With ample memory, the 26th item
                    // triggers a save and the list is emptied.
                    if ((mList.size() > 2 && mRuntime.freeMemory() < 1048576L)
                            || mList.size() > 25) {
                        if (mDatabaseWriter != null) {
                            mDatabaseWriter.saveContactsToDatabase(mList);
                            mList.clear();
                        } else {
                            // Without a writer the batch cannot be saved, so parsing stops with
                            // this exception.
                            throw new SAXException("No Free memory available. Unable to restore"
                                    + " contacts");
                        }
                    }
                }
                mContact = null;
            } else if (name.equals("ID")) {
                mIdFlag = false;
            } else if (name.equals("Name")) {
                mNameFlag = false;
                // Name means the organization name inside Organization, the full name elsewhere in
                // a contact, and the cached caller name in a call log.
                if (mContactFlag) {
                    if (mOrganizationFlag) {
                        if (mOrganization == null) {
                            mOrganization = new Organization();
                        }
                        mOrganization.setOrganization(mCharactersBuffer.toString());
                    } else {
                        mContact.setFullName(mCharactersBuffer.toString());
                    }
                } else if (mCallLogFlag) {
                    mCallLog.setCachedName(mCharactersBuffer.toString());
                }
            } else if (name.equals("Phone")) {
                mPhoneFlag = false;
            } else if (name.equals("Number")) {
                mNumberFlag = false;
            } else if (name.equals("Type")) {
                // The end of Type completes the current sub-item: the first open container among
                // Phone, Email, Im, Address and Organization decides which object is added to the
                // contact, and only if it is not empty.
                mTypeFlag = false;
                if (mPhoneFlag) {
                    if (mContact != null && mPhone != null && !mPhone.isEmpty()) {
                        mContact.addPhone(mPhone);
                    }
                    // Reset so that a later Type with no preceding Number adds nothing.
                    mPhone = null;
                } else if (mEmailFlag && mEmail != null) {
                    if (mContact != null && !mEmail.isEmpty()) {
                        mContact.addEmail(mEmail);
                    }
                    mEmail = null;
                } else if (mImFlag && mIm != null) {
                    if (mContact != null && !mIm.isEmpty()) {
                        mContact.addImAddresses(mIm);
                    }
                    mIm = null;
                } else if (mAddressFlag) {
                    if (mContact != null && mAddress != null && !mAddress.isEmpty()) {
                        mContact.addAddress(mAddress);
                    }
                    // A fresh Address rather than null, so postal field end tags that follow this
                    // Type still have an object to write to.
                    mAddress = new Address();
                } else if (mOrganizationFlag) {
                    if (mContact != null && mOrganization != null && !mOrganization.isEmpty()) {
                        mContact.addOrganization(mOrganization);
                    }
                    mOrganization = null;
                }
            } else if (name.equals("Address")) {
                mAddressFlag = false;
                // The buffered text is used only inside Email or Im; for a postal Address the end
                // tag just clears the flag.
                if (mEmailFlag && mEmail != null) {
                    mEmail.setAddress(mCharactersBuffer.toString());
                }
                if (mImFlag && mIm != null) {
                    mIm.setName(mCharactersBuffer.toString());
                }
            } else if (name.equals("POBox")) {
                // Postal fields are written on their end tags to the Address created at the
                // Address start tag.
                mPoBoxFlag = false;
                mAddress.setPoBox(mCharactersBuffer.toString());
            } else if (name.equals("Street")) {
                mStreetFlag = false;
                mAddress.setStreet(mCharactersBuffer.toString());
            } else if (name.equals("City")) {
                mCityFlag = false;
                mAddress.setCity(mCharactersBuffer.toString());
            } else if (name.equals("PostalCode")) {
                mPostalCodeFlag = false;
                mAddress.setPostalCode(mCharactersBuffer.toString());
            } else if (name.equals("State")) {
                mStateFlag = false;
                mAddress.setState(mCharactersBuffer.toString());
            } else if (name.equals("Country")) {
                mCountryFlag = false;
                mAddress.setCountry(mCharactersBuffer.toString());
            }
            // Email end tag
            else if (name.equals("Email")) {
                mEmailFlag = false;
            }
            // IM END tags
            else if (name.equals("Im")) {
                mImFlag = false;
            } else if (name.equals("Protocol")) {
                mImProtocolFlag = false;
            }
            // Organization END tags
            else if (name.equals("Organization")) {
                mOrganizationFlag = false;
            } else if (name.equals("Title")) {
                mTitleFlag = false;
                mOrganization.setTitle(mCharactersBuffer.toString());
            } else if (name.equals("Notes")) {
                mNotesFlag = false;
                mContact.addNotes(mCharactersBuffer.toString());
            } else if (name.equals("Call")) {
                mCallLogFlag = false;
                // Call logs skip the duplicate check and the batch flush used for contacts.
                if (mList != null && mCallLog != null) {
                    mList.add(mCallLog);
                }
                mCallLog = null;
            } else if (name.equals("Date")) {
                mCallDATE = false;
            } else if (name.equals("Duration")) {
                mCallDURATION = false;
            } else if (name.equals("New")) {
                mCallNew = false;
            } else if (name.equals("NumberType")) {
                mCallNumberType = false;
            } else if (name.equals("NumberLabel")) {
                mCallNumberLabel = false;
            }

            // Clearing after every end tag keeps the text of one element out of the next.
            mCharactersBuffer.delete(0, mCharactersBuffer.length());
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {

        // Whitespace between tags is not empty, so it reaches the chain below; it is kept only
        // where some branch's flags match and otherwise dropped.
        final String tempStr = new String(ch, start, length);
        if (!TextUtils.isEmpty(tempStr)) {
            // Contact data provide
            if (mContactFlag && mIdFlag) {
                // Types, protocol, new and number type are set from each chunk directly instead of
                // buffered, so they rely on the value arriving in a single call.
                mCharactersBuffer.append(tempStr);
                // The setter runs after every chunk with the text gathered so far, so the last
                // call leaves the complete ID.
                mContact.setId(mCharactersBuffer.toString());
            } else if (mContactFlag && mNameFlag && !mOrganizationFlag) {
                mCharactersBuffer.append(tempStr);
            } else if (mPhoneFlag && mNumberFlag) {
                mCharactersBuffer.append(tempStr);
                mPhone.setNumber(mCharactersBuffer.toString());
            } else if (mPhoneFlag && mTypeFlag && mPhone != null) {
                mPhone.setType(tempStr);
            } else if (mPoBoxFlag) {
                mCharactersBuffer.append(tempStr);
            } else if (mStreetFlag) {
                mCharactersBuffer.append(tempStr);
            } else if (mCityFlag) {
                mCharactersBuffer.append(tempStr);
            } else if (mPostalCodeFlag) {
                mCharactersBuffer.append(tempStr);
            } else if (mStateFlag) {
                mCharactersBuffer.append(tempStr);
            } else if (mCountryFlag) {
                mCharactersBuffer.append(tempStr);
            } else if (mAddressFlag && mTypeFlag) {
                // Checked before the Email and Im branches, so a Type nested in a still-open
                // Address is taken as the postal address type.
                mAddress.setType(tempStr);
            } else if (mEmailFlag && mAddressFlag) {
                mCharactersBuffer.append(tempStr);
            } else if (mEmailFlag && mTypeFlag && mEmail != null) {
                mEmail.setType(tempStr);
            } else if (mImFlag && mAddressFlag) {
                mCharactersBuffer.append(tempStr);
            } else if (mImFlag && mTypeFlag) {
                mIm.setType(tempStr);
            } else if (mImProtocolFlag) {
                mIm.setProtocol(tempStr);
            } else if (mTitleFlag) {
                mCharactersBuffer.append(tempStr);
            } else if (mOrganizationFlag && mNameFlag) {
                mCharactersBuffer.append(tempStr);
            } else if (mOrganizationFlag && mTypeFlag) {
                mOrganization.setType(tempStr);
            } else if (mNotesFlag) {
                mCharactersBuffer.append(tempStr);
            }
            // Call log data
            else if (mCallLogFlag && mIdFlag) {
                mCharactersBuffer.append(tempStr);
                mCallLog.setId(mCharactersBuffer.toString());
            } else if (mCallLogFlag && mNumberFlag) {
                mCharactersBuffer.append(tempStr);
                mCallLog.setNumber(mCharactersBuffer.toString());
            } else if (mCallDATE) {
                mCharactersBuffer.append(tempStr);
                mCallLog.setDate(mCharactersBuffer.toString());
            } else if (mCallDURATION) {
                mCharactersBuffer.append(tempStr);
                mCallLog.setDuration(mCharactersBuffer.toString());
            } else if (mCallLogFlag && mTypeFlag) {
                try {
                    // The call type is parsed from the chunk: "3" gives 3, and non-numeric text
                    // such as "x" falls back to type 1.
                    mCallLog.setType(Integer.parseInt(tempStr));
                } catch (NumberFormatException e) {
                    mCallLog.setType(1);
                }
            } else if (mCallNew) {
                mCallLog.setNew(tempStr);
            } else if (mCallLogFlag && mNameFlag) {
                // The call log's cached name is buffered here and stored when the Name end tag
                // arrives.
                mCharactersBuffer.append(tempStr);
            } else if (mCallNumberType) {
                mCallLog.setCachedNumberType(tempStr);
            } else if (mCallNumberLabel) {
                mCharactersBuffer.append(tempStr);
                mCallLog.setCachedNumberLabel(mCharactersBuffer.toString());
            }
        }
    }
}
