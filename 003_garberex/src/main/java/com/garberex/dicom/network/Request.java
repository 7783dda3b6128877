package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.tool.StringTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * Association request (A-ASSOCIATE-RQ) message with PDU type 0x1 and service message type 1001. It
 * holds the AE titles, the presentation contexts with per-context extended negotiation data, and
 * the role selections.
 */
public class Request
	implements PduMessage, ULServiceMessage
	{
	/**
	 * Value for SCU role when role must NOT be supported
	 */
	public static final int NO_SUPPORT_SCU_ROLE = 0x0;

	/**
	 * Value for SCU role when role must be supported
	 */
	public static final int SUPPORT_SCU_ROLE = 0x1;

	/**
	 * Value for SCP role when role must NOT be supported
	 */
	public static final int NO_SUPPORT_SCP_ROLE = 0x0;

	/**
	 * Value for SCP role when role must be supported
	 */
	public static final int SUPPORT_SCP_ROLE = 0x1;

	/**
	 * Value returned when no role selection has been set.
	 */
	public static final int DEFAULT = -1;

	private String calledTitle;

	private String callingTitle;

	/**
	 * Presentation contexts in insertion order, addressed by index. Filled only by
	 * addPresentationContext, together with presentationContextsById.
	 */
	private java.util.ArrayList presentationContexts = new ArrayList();

	/**
	 * Maps an Integer context id to the same object that is in presentationContexts. If an id is
	 * added twice, the map keeps the later context while the list keeps both.
	 */
	private java.util.HashMap presentationContextsById = new HashMap();

	private String implementationClassUid;

	private String implementationVersionName;

	/**
	 * Runs parallel to presentationContexts, with one slot per context at the same index. A slot
	 * stays null until setExtendedNegotiationData fills it.
	 */
	private Vector extendedNegotiationData = new Vector();

	private int maxPduSize;

	private int maxOperationsInvoked = 1;

	private int maxOperationsPerformed = 1;

	/**
	 * roleSyntaxes, scuRoles and scpRoles are parallel vectors: element i of each describes the
	 * same abstract syntax. Only setScuScpRoleSelection grows them, and it grows all three
	 * together.
	 */
	private Vector roleSyntaxes = new Vector();

	private Vector scuRoles = new Vector();

	private Vector scpRoles = new Vector();

	private ExtendedNegotiation extendedNegotiations[];
	/**
	 * Constructor.
	 */
	public Request()
		{
		// Default identification sent when the caller sets none. The setters are package-private,
		// so outside code cannot change these values.
		setImplementationClassUID("1.2.826.0.1.3680043.2.60.0.1");
		setImplementationVersionName(Jdt.DEFAULT_IMPLEMENTATION_VERSION_NAME);
		}
	/**
	 * Returns the type of PDU message.
	 */
	public int getType()
		{
		return 0x1;
		}
	/**
	 * @see com.garberex.dicom.network.ULServiceMessage#getMessageType()
	 */
	public int getMessageType()
		{
		return 1001;
		}
	/**
	 * Returns the calling title.
	 */
	public java.lang.String getCallingTitle()
		{
		return callingTitle;
		}
	/**
	 * Returns the called title.
	 */
	public java.lang.String getCalledTitle()
		{
		return calledTitle;
		}
	/**
	 * Sets the called title.
	 * @param ct
	 * 		the called title
	 */
	public void setCalledTitle(String ct)
		{
		calledTitle = ct;
		}
	/**
	 * Sets the calling title.
	 * @param ct
	 * 		the calling title
	 */
	public void setCallingTitle(java.lang.String ct)
		{
		callingTitle = ct;
		}
	/**
	 * Returns the implementation class UID.
	 */
	public java.lang.String getImplementationClassUID()
		{
		return implementationClassUid;
		}
	/**
	 * Returns the implementation version name.
	 */
	public java.lang.String getImplementationVersionName()
		{
		return implementationVersionName;
		}
	/**
	 * Sets the implementation class UID.
	 * @param iclstr
	 * 		implementation class uid
	 */
	void setImplementationClassUID(java.lang.String iclstr)
		{
		implementationClassUid = iclstr;
		}
	/**
	 * Sets the implementation version name.
	 * @param ivstr
	 * 		implementation version
	 */
	void setImplementationVersionName(java.lang.String ivstr)
		{
		implementationVersionName = ivstr;
		}
	/**
	 * Get the maximum allowed pdu size.
	 */
	public int getMaxPduSize()
		{
		return maxPduSize;
		}
	/**
	 * Sets the specified maximum allowable receiving pdu size.
	 * @param i
	 * 		the maximum pdu size
	 * @see #getMaxPduSize()
	 */
	public void setMaxPduSize(int i)
		{
		maxPduSize = i;
		}
	/**
	 * Specifies the number of operations that can be invoked asynchronously by the initiator
	 * of the current association at a time. Default value is 1.
	 * @param i
	 * 		the maximum number of operations invoked
	 */
	public void setMaxOperationsInvoked(int i)
		{
		maxOperationsInvoked = i;
		}
	/**
	 * Returns the maximum number of operations invoked.
	 */
	public int getMaxOperationsInvoked()
		{
		return maxOperationsInvoked;
		}
	/**
	 * Specifies the number of operations that can be performed asynchronously by the acceptor
	 * of the current association at a time. Default value is 1.
	 * @param i
	 * 		the maximum number of operations performed
	 */
	public void setMaxOperationsPerformed(int i)
		{
		maxOperationsPerformed = i;
		}
	/**
	 * Returns the maximum number of operations performed.
	 */
	public int getMaxOperationsPerformed()
		{
		return maxOperationsPerformed;
		}
	/**
	 * Gets the value for #scuRole# for the given abstract syntax.<br> The value
	 * <strong>DEFAULT (<i>-1</i>) </strong> is returned when no role selection has been set
	 * for the given abstract syntax.<br> Valid values are:
	 * <strong>NO_SUPPORT_SCU_ROLE (<i>0</i>) </strong>, <strong>SUPPORT_SCU_ROLE (<i>1</i>)
	 * </strong>
	 * @param asuid
	 * 		abstract syntax UID (int)
	 * @exception IllegalValueException
	 * 		if the abstract syntax UID is not valid
	 * @see #getScpRole(int)
	 */
	public int getScuRole(int asuid)
		throws IllegalValueException
		{
		// Finds the syntax through UIDEntry equality. An unknown constant throws before the
		// search, and an abstract syntax without a selection gives -1 (DEFAULT).
		int i = roleSyntaxes.indexOf(UID.getUIDEntry(asuid));
		if (i == -1)
			{
			return -1;
			}
		return ((Integer)scuRoles.elementAt(i)).intValue();
		}
	/**
	 * i is a position in the role vectors, from 0 to getRoles() - 1.
	 */
	UIDEntry getAbstractSyntaxForRole(int i)
		{
		return (UIDEntry)roleSyntaxes.elementAt(i);
		}
	int getRoles()
		{
		return roleSyntaxes.size();
		}
	/**
	 * Gets the value for #scpRole# for the given abstract syntax.<br> The value
	 * <strong>DEFAULT (<i>-1</i>) </strong> is returned when no role selection has been set
	 * for the given abstract syntax.<br> Valid values are:
	 * <strong>NO_SUPPORT_SCP_ROLE (<i>0</i>) </strong>, <strong>SUPPORT_SCP_ROLE (<i>1</i>)
	 * </strong>
	 * @param asuid
	 * 		abstract syntax UID (int)
	 * @exception IllegalValueException
	 * 		if the abstract syntax UID is not valid
	 * @see #getScuRole(int)
	 */
	public int getScpRole(int asuid)
		throws IllegalValueException
		{
		int i = roleSyntaxes.indexOf(UID.getUIDEntry(asuid));
		if (i == -1)
			{
			return -1;
			}
		return ((Integer)scpRoles.elementAt(i)).intValue();
		}
	/**
	 * Gets the presentation context indicated by index.
	 * @param index
	 * 		index of the presentation context
	 */
	public PresentationContext getPresentationContext(int index)
		{
		return (PresentationContext)presentationContexts.get(index);
		}
	/**
	 * Gets the presentation context with the indicated pcid. Returns null if no context found.
	 * @param pcid
	 * 		presentation context identifier
	 */
	public PresentationContext findPresentationContext(int pcid)
		{
		return (PresentationContext)presentationContextsById.get(new Integer(pcid));
		}
	/**
	 * Gets the presentation context identifier of the indicated presentation context.
	 * @param index
	 * 		index of the presentation context
	 */
	public byte getPresentationContextID(int index)
		{
		// The cast keeps only the low 8 bits, so id 129 is returned as -127 and id 257 as 1.
		return (byte)getPresentationContext(index).getID();
		}
	/**
	 * Returns the identifier of the given presentation context.
	 * @param index
	 * 		index of the presentation context
	 */
	public int getID(int index)
		{
		return getPresentationContext(index).getID();
		}
	/**
	 * Gets the total number of presentation contexts
	 */
	public int getPresentationContexts()
		{
		return presentationContexts.size();
		}
	/**
	 * Returns the $abstract syntax$ of the indicated presentation context.
	 * @param index
	 * 		index of the presentation context
	 */
	public UIDEntry getAbstractSyntax(int index)
		{
		return getPresentationContext(index).getAbstractSyntax();
		}
	/**
	 * Returns the total number of $transfer syntaxes$ for the indicated presentation context.
	 * @param index
	 * 		index of the presentation context
	 */
	public int getTransferSyntaxes(int index)
		{
		return getPresentationContext(index).getProposedTS().size();
		}
	/**
	 * Returns the "i-th" $transfer syntax$ of the indicated presentation context.
	 * @param index
	 * 		index of the presentation context
	 * @param i
	 * 		index of the transfer syntax
	 */
	public UIDEntry getTransferSyntax(int index, int i)
		{
		return (UIDEntry)getPresentationContext(index).getProposedTS().get(i);
		}
	/**
	 * i is a presentation context index. The result is null until data is set for that context.
	 */
	public byte[] getExtendedNegotiationData(int i)
		{
		return (byte[])extendedNegotiationData.elementAt(i);
		}
	/**
	 * Returns the extended Negotiation items.
	 */
	public ExtendedNegotiation[] getExtendedNegotiations()
		{
		return extendedNegotiations;
		}
	/**
	 * Sets the extended Negotiation items. A null argument is ignored.
	 * @param arr
	 * 		the extended negotiation items
	 */
	public void setExtendedNegotiations(ExtendedNegotiation[] arr)
		{
		// The array is kept by reference, so later changes to its elements show up in this
		// request.
		if (arr != null)
			{
			extendedNegotiations = arr;
			}
		}
	/**
	 * add a Presentation Context. #abstractSyntax# = the abstract syntax of this context.
	 * #transferSyntaxes# = the set of transfer syntaxes for this context. The ID is chosen as
	 * the next odd number (1, 3, 5, ...).
	 * @param abstractSyntax
	 * 		abstract syntax UID (int)
	 * @param transferSyntaxes
	 * 		transfer syntax UIDs (int)
	 * @exception IllegalValueException
	 * 		if a UID is not valid
	 */
	public void addPresentationContext(int abstractSyntax, int[] transferSyntaxes)
		throws IllegalValueException
		{
		// The next odd id from the current count: no contexts gives 1, two contexts give 5. Ids
		// stay distinct only if every context is added through this overload.
		addPresentationContext(
			2 * presentationContexts.size() + 1,
			abstractSyntax,
			transferSyntaxes);
		}
	/**
	 * add a Presentation Context. #id# = the ID for this context. #abstractSyntax# = the abstract
	 * syntax of this context. #transferSyntaxes# = the set of transfer syntaxes for this context.
	 * @param id
	 * 		presentation context identifier
	 * @param abstractSyntax
	 * 		abstract syntax UID (int)
	 * @param transferSyntaxes
	 * 		transfer syntax UIDs (int)
	 * @exception IllegalValueException
	 * 		if a UID is not valid
	 */
	public void addPresentationContext(
		int id,
		int abstractSyntax,
		int[] transferSyntaxes)
		throws IllegalValueException
		{
		// Every UID is resolved before anything is stored, so an invalid constant leaves the
		// request unchanged.
		UIDEntry as = UID.getUIDEntry(abstractSyntax);
		UIDEntry ts[] = new UIDEntry[transferSyntaxes.length];
		for (int i = 0; i < transferSyntaxes.length; i++)
			{
			ts[i] = UID.getUIDEntry(transferSyntaxes[i]);
			}
		addPresentationContext(id, as, ts);
		}
	/**
	 * add a Presentation Context. #id# = the ID for this context. #abstractSyntax# = the abstract
	 * syntax of this context. #transferSyntaxes# = the set of transfer syntaxes for this context.
	 * @param id
	 * 		presentation context identifier
	 * @param abstractSyntax
	 * 		the abstract syntax
	 * @param transferSyntaxes
	 * 		the transfer syntaxes
	 */
	void addPresentationContext(
		int id,
		UIDEntry abstractSyntax,
		UIDEntry[] transferSyntaxes)
		{
		PresentationContext pc =
			new PresentationContext(
				id,
				abstractSyntax,
				new ArrayList(Arrays.asList(transferSyntaxes)));
		presentationContexts.add(pc);
		presentationContextsById.put(new Integer(pc.getID()), pc);
		// Adds an empty slot so that extendedNegotiationData stays index-aligned with
		// presentationContexts.
		extendedNegotiationData.addElement(null);
		}
	/**
	 * Sets the extended negotiation data for the presentation context at the given index.
	 * @param i
	 * 		index of the presentation context
	 * @param arr
	 * 		the extended negotiation data
	 */
	public void setExtendedNegotiationData(int i, byte[] arr)
		{
		// i must name an existing context, because Vector.setElementAt throws
		// ArrayIndexOutOfBoundsException past the end.
		extendedNegotiationData.setElementAt(arr, i);
		}
	/**
	 * Sets role selection - SCU & SCP role for the given abstract syntax. <p> The values can be
	 * choosen.<br> For the #scuRole# value, valid values are: <strong>NO_SUPPORT_SCU_ROLE
	 * (<i>0</i>) </strong>, <strong>SUPPORT_SCU_ROLE (<i>1</i>) </strong><br> For the
	 * <code>scpRole</code> value, valid values are: <strong>NO_SUPPORT_SCP_ROLE (<i>0</i>)
	 * </strong>, <strong>SUPPORT_SCP_ROLE (<i>1</i>) </strong>
	 * @param asuid
	 * 		abstract syntax UID (int)
	 * @param scuRole
	 * 		the SCU role
	 * @param scpRole
	 * 		the SCP role
	 * @exception IllegalValueException
	 * 		if the abstract syntax UID is not valid
	 */
	public void setScuScpRoleSelection(int asuid, int scuRole, int scpRole)
		throws IllegalValueException
		{
		UIDEntry as = UID.getUIDEntry(asuid);
		// A repeated abstract syntax overwrites its roles in place, so each syntax appears at most
		// once in the role vectors.
		int i = roleSyntaxes.indexOf(as);
		if (i != -1)
			{
			scuRoles.setElementAt(new Integer(scuRole), i);
			scpRoles.setElementAt(new Integer(scpRole), i);
			}
		else
			{
			roleSyntaxes.addElement(as);
			scuRoles.addElement(new Integer(scuRole));
			scpRoles.addElement(new Integer(scpRole));
			}
		}
	/**
	 * Returns a readable description of this request.
	 */
	public String toString()
		{
		int fieldWidth = 30;
		String s = "****************** ASSOCIATE REQUEST *******************" + "\n";
		s = s + StringTool.fstr("called title:", fieldWidth) + calledTitle + "\n";
		s = s + StringTool.fstr("calling title:", fieldWidth) + callingTitle + "\n";
		s = s + StringTool.fstr("implementation class UID:", fieldWidth) + implementationClassUid + "\n";
		s = s + StringTool.fstr("implementation version name:", fieldWidth) + implementationVersionName + "\n";
		s = s + StringTool.fstr("max PDU size:", fieldWidth) + maxPduSize + "\n";
		s = s + StringTool.fstr("max operations invoked:", fieldWidth) + maxOperationsInvoked + "\n";
		s = s + StringTool.fstr("max operations performed:", fieldWidth) + maxOperationsPerformed + "\n";
		s = s + StringTool.fstr("# presentation contexts:", fieldWidth) + presentationContexts.size() + "\n";
		// Column widths here must match the fstr widths used for each row below.
		s = s + StringTool.fstr("nr", 5) + StringTool.fstr("pcid", 6) + StringTool.fstr("abstract syntax", 32) + StringTool.fstr("trasyn", 12) + StringTool.fstr("description", 55) + "\n";
		for (int j = 0; j < this.getPresentationContexts(); j++)
			{
			s = s + StringTool.fstr("" + j, 5) + StringTool.fstr("" + this.getID(j), 6) + StringTool.fstr(this.getAbstractSyntax(j).getValue(), 32);
			String trnasfsyn = "";
			for (int k = 0; k < this.getTransferSyntaxes(j); k++)
				{
				if (k > 0)
					{
					trnasfsyn += ",";
					}
				trnasfsyn += this.getTransferSyntax(j, k).getShortName();
				}
			s = s + StringTool.fstr(trnasfsyn, 12) + StringTool.fstr(this.getAbstractSyntax(j).getName(), 55) + "\n";
			}
		boolean header = false;
		s = s + "non-default roles set:" + "\n";
		try {
			for (int l = 0; l < this.getRoles(); l++)
				{
				UIDEntry aSyntax = this.getAbstractSyntaxForRole(l);
				// Every stored syntax has explicit values, so a row is skipped only when both
				// roles were stored as -1.
				if (this.getScpRole(aSyntax.getConstant()) != -1 || this.getScuRole(aSyntax.getConstant()) != -1)
					{

					header = true;
					s = s + StringTool.fstr(aSyntax.getName() + "", 55);
					String scuscptxt = "";
					if (this.getScuRole(aSyntax.getConstant()) == SUPPORT_SCU_ROLE)
						scuscptxt = "SCU";
					else if (this.getScuRole(aSyntax.getConstant()) == NO_SUPPORT_SCU_ROLE)
						scuscptxt = "NO-SCU";
					else if (this.getScuRole(aSyntax.getConstant()) == DEFAULT)
						scuscptxt = "DEFAULT";
					scuscptxt += "/";
					if (this.getScpRole(aSyntax.getConstant()) == SUPPORT_SCP_ROLE)
						scuscptxt += "SCP";
					else if (this.getScpRole(aSyntax.getConstant()) == NO_SUPPORT_SCP_ROLE)
						scuscptxt += "NO-SCP";
					else if (this.getScpRole(aSyntax.getConstant()) == DEFAULT)
						scuscptxt += "DEFAULT";
					s = s + StringTool.fstr(scuscptxt, 30);
					s = s + "\n";
					}
				}
			// When no row was printed, the header line is followed by "none".
			if (!header)
				{
				s = s + "none" + "\n";
				}

			} catch (IllegalValueException e) {
				e.printStackTrace();
			}
		s = s + "********************************************************";
		return s;
		}
	}
