/*
 * Builds and holds an association acknowledge: titles, implementation identity, PDU size and
 * operation limits, per-context results, and optional SCU/SCP role choices per SOP class.
 * Presentation contexts live in an insertion-ordered list for index access and in a map keyed by
 * context ID for lookup, and addPresentationContext fills both. Role choices live in three
 * parallel vectors whose slot i belongs together, and setScuScpRoleSelection keeps them aligned.
 * toString walks both structures through the public index getters to print a report.
 */
package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.tool.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class Acknowledge extends Response implements ULServiceMessage {
	public static final int NO_SUPPORT_SCU_ROLE = 0;
	public static final int SUPPORT_SCU_ROLE = 1;
	public static final int NO_SUPPORT_SCP_ROLE = 0;
	public static final int SUPPORT_SCP_ROLE = 1;

	public static final int DEFAULT = -1;

	public static final int ACCEPTANCE = 0;
	public static final int USER_REJECTION = 1;
	public static final int NO_REASON = 2;
	public static final int ABSTRACT_SYNTAX_NOT_SUPPORTED = 3;
	public static final int TRANSFER_SYNTAXES_NOT_SUPPORTED = 4;
	
	private String calledTitle;
	private String callingTitle;

	/**
	 * Holds contexts in the order they were added; the index getters below use these positions.
	 */
	private ArrayList presentationContexts;
	/**
	 * Keyed by boxed context ID; holds the same objects as presentationContexts.
	 */
	private HashMap presentationContextsById;

	private String implementationClassUID;
	private String implementationVersionName;
	private ExtendedNegotiation[] extendedNegotiations;

	private int maxPduSize;
	/**
	 * Both operation limits start at 1, while maxPduSize starts at 0 until it is set.
	 */
	private int maxOperationsInvoked = 1;
	private int maxOperationsPerformed = 1;

	/**
	 * Parallel to scuRoles and scpRoles: the UIDEntry at index i owns the Integer roles at index i
	 * in the other two vectors.
	 */
	private Vector abstractSyntaxes;
	private Vector scuRoles;
	private Vector scpRoles;

	public Acknowledge() {
		super();
		presentationContexts = new ArrayList();
		presentationContextsById = new HashMap();

		abstractSyntaxes = new Vector();
		scuRoles = new Vector();
		scpRoles = new Vector();

		// The constructor always fills in the implementation class UID and version name, so a new
		// acknowledge never reports them as null.
		setImplementationClassUID("1.2.826.0.1.3680043.2.60.0.1");
		setImplementationVersionName(Jdt.DEFAULT_IMPLEMENTATION_VERSION_NAME);
	}

	@Override
	public int getType() {
		return 0x02;
	}

	@Override
	public int getMessageType() {
		return 1002;
	}

	public String getCallingTitle() {
		return callingTitle;
	}

	public String getCalledTitle() {
		return calledTitle;
	}

	public void setCalledTitle(String title) {
		calledTitle = title;
	}

	public void setCallingTitle(String title) {
		callingTitle = title;
	}

	public String getImplementationClassUID() {
		return implementationClassUID;
	}

	public String getImplementationVersionName() {
		return implementationVersionName;
	}

	void setImplementationClassUID(String id) {
		implementationClassUID = id;
	}

	void setImplementationVersionName(String n) {
		implementationVersionName = n;
	}

	public int getMaxPduSize() {
		return maxPduSize;
	}

	public void setMaxPduSize(int size) {
		maxPduSize = size;
	}

	public void setMaxOperationsInvoked(int n) {
		maxOperationsInvoked = n;
	}

	public int getMaxOperationsInvoked() {
		return maxOperationsInvoked;
	}

	public void setMaxOperationsPerformed(int n) {
		maxOperationsPerformed = n;
	}

	public int getMaxOperationsPerformed() {
		return maxOperationsPerformed;
	}

	/**
	 * Sets which <code>SCU</code> and <code>SCP</code> <code>Roles</code>
	 * will be accepted.
	 * <p>
	 * 
	 * @param sopClassUID
	 *            a <code>SOPClass UID</code>
	 * @param scuRole
	 *            the accepted <code>SCU</code>
	 * @param scpRole
	 *            the accepted <code>SCP</code>
	 * @exception
	 *            IllegalValueException
	 *            when <code>sopClassUID</code> has another type of then <code>SOPClass</code>
	 */
	public void setScuScpRoleSelection(int sopClassUID, int scuRole, int scpRole)
			throws IllegalValueException {
		// A second call for the same SOP class overwrites both roles in place rather than adding a
		// duplicate slot. indexOf matches with equals, so an entry counts as present when an equal
		// UIDEntry is already stored.
		UIDEntry uidEntry = UID.getUIDEntry(sopClassUID);
		int i = abstractSyntaxes.indexOf(uidEntry);
		if (i != -1) { // if entry found
			scuRoles.setElementAt(new Integer(scuRole), i);
			scpRoles.setElementAt(new Integer(scpRole), i);
		} else {
			abstractSyntaxes.addElement(uidEntry);
			scuRoles.addElement(new Integer(scuRole));
			scpRoles.addElement(new Integer(scpRole));
		}
	}

	/**
	 * Returns which <code>SCU</code> role will be accepted for the given
	 * SOP class.
	 * 
	 * @param sopClassUID
	 *            a <code>SOPClass UID</code>
	 * @Returns the role if set;
	 *          <code>DEFAULT</code> if it is not set
	 * @exception IllegalValueException
	 *                when <code>sopClassUID</code> has another type of then
	 *                <code>SOPClass</code>
	 */
	public int getScuRole(int sopClassUID) throws IllegalValueException {
		// The role is looked up by the position of the SOP class in abstractSyntaxes and then
		// unboxed from the Integer stored at the same index.
		int i = abstractSyntaxes.indexOf(UID.getUIDEntry(sopClassUID));

		if (i == -1) {
			return DEFAULT;
		} else {
			return (Integer) scuRoles.elementAt(i);
		}
	}

	/**
	 * Returns which <code>SCP</code> role will be accepted for the given
	 * SOP class.
	 * 
	 * @param sopClassUID
	 *            a <code>SOPClass UID</code>
	 * @Returns the role if set;
	 *          <code>DEFAULT</code> if it is not set
	 * @exception IllegalValueException
	 *                when <code>sopClassUID</code> has another type of then
	 *                <code>SOPClass</code>
	 */
	public int getScpRole(int sopClassUID) throws IllegalValueException {
		int i = abstractSyntaxes.indexOf(UID.getUIDEntry(sopClassUID));

		if (i == -1) {
			return DEFAULT;
		} else {
			return (Integer) scpRoles.elementAt(i);
		}
	}

	/**
	 * Walks the role table by position; valid indexes run from 0 to getRoles() - 1.
	 */
	UIDEntry getAbstractSyntaxForRole(int i) {
		return (UIDEntry) abstractSyntaxes.elementAt(i);
	}

	int getRoles() {
		return abstractSyntaxes.size();
	}

	public ExtendedNegotiation[] getExtendedNegotiations() {
		return extendedNegotiations;
	}

	public void setExtendedNegotiations(ExtendedNegotiation[] extendedNegotiations) {
		// A null argument is ignored, so the previous array (initially null) stays in place.
		if (extendedNegotiations != null) {
			this.extendedNegotiations = extendedNegotiations;
		}
	}

	// PRESENTATION CONTEXTS    
	public PresentationContext getPresentationContext(int i) {
		return (PresentationContext) presentationContexts.get(i);
	}

	/**
	 * When two contexts share an ID, the map keeps only the one added last, while the list keeps
	 * both.
	 */
	public PresentationContext findPresentationContext(int id) {
		return (PresentationContext) presentationContextsById
				.get(new Integer(id));
	}

	/**
	 * The narrowing cast keeps only the low 8 bits, so an ID of 200 comes back as -56.
	 */
	public byte getPresentationContextID(int i) {
		return (byte) getPresentationContext(i).getID();
	}

	public int getID(int i) {
		return getPresentationContext(i).getID();
	}

	public int getResult(int i) {
		return getPresentationContext(i).getResult();
	}

	public int getPresentationContexts() {
		return presentationContexts.size();
	}

	public UIDEntry getTransferSyntax(int i) {
		return getPresentationContext(i).getAcceptedTS();
	}

	public void addPresentationContext(byte id, int result,
			int transferSyntaxUID) throws IllegalValueException {
		// Widening a byte sign-extends it, so a byte of (byte) 0x80 is stored as ID -128, not 128.
		addPresentationContext((int) id, result, transferSyntaxUID);
	}

	public void addPresentationContext(int id, int result,
			int transferSyntaxUID) throws IllegalValueException {
		UIDEntry uidEntry = UID.getUIDEntry(transferSyntaxUID);
		PresentationContext pc = new PresentationContext(id, result, uidEntry);
		presentationContexts.add(pc);
		// The key is taken from pc.getID() so that it matches what findPresentationContext looks
		// up.
		presentationContextsById.put(new Integer(pc.getID()), pc);
	}

	// **********************************
	// ******** STRING METHODS **********
	// **********************************
	public String toString() {
		// Width that labels are padded to, so the values line up in one column.
		int p = 30;

		// STANDARD
		String s = "**************** ASSOCIATE ACKNOWLEDGE *****************\n";
		s += StringTool.fstr("implementation class UID:", p)
				+ implementationClassUID + "\n";
		s += StringTool.fstr("implementation version name:", p)
				+ implementationVersionName + "\n";
		s += StringTool.fstr("max PDU size:", p) + maxPduSize + "\n";
		s += StringTool.fstr("max operations invoked:", p)
				+ maxOperationsInvoked + "\n";
		s += StringTool.fstr("max operations performed:", p)
				+ maxOperationsPerformed + "\n";

		// PRESENTATION CONTEXTS
		s += StringTool.fstr("# presentation contexts:", p)
				+ presentationContexts.size() + "\n";

		s += StringTool.fstr("nr", 5) + StringTool.fstr("pcid", 6)
				+ StringTool.fstr("result", 32)
				+ StringTool.fstr("transfer syntax", 20) + "\n";
		// A result that matches none of the five constants prints no row at all for that context.
		for (int i = 0; i < getPresentationContexts(); i++) {

			if (getResult(i) == ACCEPTANCE) {
				s += StringTool.fstr(i + "", 5)
						+ StringTool.fstr("" + getID(i), 6)
						+ StringTool.fstr("accepted", 32)
						+ StringTool.fstr(
								"" + getTransferSyntax(i).getShortName() + "("
										+ getTransferSyntax(i) + ")", 30)
						+ "\n";
			} else if (getResult(i) == ABSTRACT_SYNTAX_NOT_SUPPORTED) {
				s += StringTool.fstr(i + "", 5)
						+ StringTool.fstr("" + getID(i), 6)
						+ StringTool.fstr("unsupported abstract syntax", 32)
						+ "\n";
			} else if (getResult(i) == TRANSFER_SYNTAXES_NOT_SUPPORTED) {
				s += StringTool.fstr(i + "", 5)
						+ StringTool.fstr("" + getID(i), 6)
						+ StringTool.fstr("unsupported transfer syntaxes", 32)
						+ "\n";
			} else if (getResult(i) == USER_REJECTION) {
				s += StringTool.fstr(i + "", 5)
						+ StringTool.fstr("" + getID(i), 6)
						+ StringTool.fstr("user rejection", 32) + "\n";
			} else if (getResult(i) == NO_REASON) {
				s += StringTool.fstr(i + "", 5)
						+ StringTool.fstr("" + getID(i), 6)
						+ StringTool.fstr("no reason", 32) + "\n";
			}

		}

		// ROLE SELECTION
		s += "non-default roles set:\n";
		boolean nonDefaultFlag = false;

		try {
			for (int i = 0; i < getRoles(); i++) {
				UIDEntry uidEntry = getAbstractSyntaxForRole(i);
				// A SOP class appears only when at least one of its roles differs from DEFAULT. A
				// pair set explicitly to DEFAULT/DEFAULT through setScuScpRoleSelection is left
				// out just like an unset one.
				if (getScpRole(uidEntry.getConstant()) != Acknowledge.DEFAULT
						|| getScuRole(uidEntry.getConstant()) != Acknowledge.DEFAULT) {
					nonDefaultFlag = true;
					s += StringTool.fstr(uidEntry.getName() + "", 55);
					String role = "";
					// Each role is looked up again by SOP class constant rather than read by
					// index. Any other stored value leaves that half of the label empty, for
					// example "/SCP".
					if (getScuRole(uidEntry.getConstant()) == Acknowledge.SUPPORT_SCU_ROLE) {
						role = "SCU";
					} else if (getScuRole(uidEntry.getConstant()) == Acknowledge.NO_SUPPORT_SCU_ROLE) {
						role = "NO-SCU";
					} else if (getScuRole(uidEntry.getConstant()) == Acknowledge.DEFAULT) {
						role = "DEFAULT";
					}
					role += "/";

					if (getScpRole(uidEntry.getConstant()) == Acknowledge.SUPPORT_SCP_ROLE) {
						role += "SCP";
					} else if (getScpRole(uidEntry.getConstant()) == Acknowledge.NO_SUPPORT_SCP_ROLE) {
						role += "NO-SCP";
					} else if (getScpRole(uidEntry.getConstant()) == Acknowledge.DEFAULT) {
						role += "DEFAULT";
					}
					s += StringTool.fstr(role, 30) + "\n";
				}
			}
			// Prints "none" when the table is empty or every stored pair is DEFAULT/DEFAULT.
			if (!nonDefaultFlag) {
				s += "none\n";
			}
		} catch (IllegalValueException e) {
			// The exception is only printed; the rows built so far are kept, and the closing line
			// is still appended below.
			e.printStackTrace();
		}
		s += "********************************************************";
		return s;
	}
	
}
