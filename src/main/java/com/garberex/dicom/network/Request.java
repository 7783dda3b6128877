package com.garberex.dicom.network;

import com.garberex.dicom.IllegalValueException;
import com.garberex.dicom.Jdt;
import com.garberex.dicom.UID;
import com.garberex.dicom.UIDEntry;
import com.garberex.log.JdtLogger;
import com.garberex.tool.StringTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An <code>Request</code> represents the associate request PDU
 * and sets all necessary parameters for the current association.
 *
 */
public class Request implements PduMessage, ULServiceMessage {

  /**
   * This constant sets the SCU role to <var>non support</var> for the SCU/SCP role negotiation.
   *@see #setScuScpRoleSelection(int abstractsyntax,int scurole,int scprole)
   */
  public static final int NO_SUPPORT_SCU_ROLE = 0;

  /**
   * This constant sets the SCU role to <var>support</var> for the SCU/SCP role negotiation.
   *@see #setScuScpRoleSelection(int abstractsyntax,int scurole,int scprole)
   */
  public static final int SUPPORT_SCU_ROLE = 1;

  /**
   * This constant sets the SCP role to <var>non support</var> for the SCU/SCP role negotiation.
   *@see #setScuScpRoleSelection(int abstractsyntax,int scurole,int scprole)
   */
  public static final int NO_SUPPORT_SCP_ROLE = 0;

  /**
   * This constant sets the SCP role to <var>support</var> for the SCU/SCP role negotiation.
   *@see #setScuScpRoleSelection(int abstractsyntax,int scurole,int scprole)
   */
  public static final int SUPPORT_SCP_ROLE = 1;

  /**
   * This constant (	DEFAULT=-1) is used for both SCU and SCP role selection.
   */
  public static final int DEFAULT = -1;
  
  /**
   * What is the called title (destination).
   */
  private String calledtitle;

  /**
   * What is the calling title (source).
   */
  private String callingtitle;

  /**
   * A list of all presentation contexts.
   */
  private List<PresentationContext> pcContexts;
  
  /**
   * All presentation contexts mapped to an Integer keys. 
   */
  private Map<Integer, PresentationContext> pcContextsMap;
  
  /** 
   * The UID of the implementation class.
   */
  private String implclassuid;

  private String implversionname;
  private List<byte[]> extnegdata;
  private int maxpdusize;
  private int maxopinvoked;
  private int maxopperformed;
  /**
   * asroles, scuroles and scproles are parallel lists. They are always appended together, so one
   * index addresses the same abstract syntax in all three.
   */
  private List<UIDEntry> asroles;
  private List<Integer> scuroles;
  private List<Integer> scproles;
  private ExtendedNegotiation[] extendedNegotiations;
  private UserIdentityNegotiationRequest userIdentityNegotiationRequest;

  /**
   * The class' logger.
   */
  protected JdtLogger log = Jdt.getJdtLoggerFactory().getJdtLogger(Request.class);

  /**
   * Constructs a default <code>Request</code> object.
   */
  public Request() {
    // maxpdusize stays 0 until setMaxPduSize is called; both operation limits default to 1.
    pcContexts = new ArrayList<PresentationContext>();
    pcContextsMap = new HashMap<Integer, PresentationContext>();
    extnegdata = new ArrayList<byte[]>();
    maxopinvoked = 1;
    maxopperformed = 1;
    asroles = new ArrayList<UIDEntry>();
    scuroles = new ArrayList<Integer>();
    scproles = new ArrayList<Integer>();
    // Implementation identity comes from the library defaults and can be overwritten with the
    // setters.
    setImplementationClassUID( Jdt.getImplementationClassUID() );
    setImplementationVersionName( Jdt.getImplementationVersionName() );
  }

  /**
   * Returns the associate request pdu type. This defines the Pdu type.
   *
   *@return the associate request pdu type (<var>1</var>).
   */
  @Override
  public int getType() {
    // PDU type 1, the associate request.
    return 1;
  }

  /**
   * Returns the associate request message type. This defines the ULServiceMessage type.
   *
   *@return the associate request message type (<var>1001</var>).
   */
  @Override
  public int getMessageType() {
    return 1001;
  }

  /**
   * Returns the "calling title". This is an identifier which identifies the originating application entity title.
   *
   *@return the calling title of the application entity.
   */
  public String getCallingTitle() {
    return callingtitle;
  }

  /**
   * Returns the "called title". This is an identifier which identifies the destination application entity title.
   *
   *@return the called title of the application entity.
   */
  public String getCalledTitle() {
    return calledtitle;
  }

  public void setCalledTitle(String calledtitle) {
    this.calledtitle = calledtitle;
  }

  public void setCallingTitle(String callingtitle) {
    this.callingtitle = callingtitle;
  }

  /**
   * Returns the implementation class UID. This identifies (in general) a library.
   *
   *@return the implementation class UID.
   */
  public String getImplementationClassUID() {
    return implclassuid;
  }

  /**
   * Returns the implementation version name. 
   *
   *@return the implementation version name.
   */
  public String getImplementationVersionName() {
    return implversionname;
  }

  public void setImplementationClassUID(String uid) {
    implclassuid = uid;
  }

  public void setImplementationVersionName(String name) {
    implversionname = name;
  }

  /**
   * Returns the maximum PDU size. 
   *
   *@return the maximum PDU size for this <code>Request</code> object.
   */
  public int getMaxPduSize() {
    return maxpdusize;
  }

  /**
   * Sets the maximum PDU size for this <code>Request</code> object. For this association.
   *
   *@param maxpdusize the new size for maximum PDU size.
   */
  public void setMaxPduSize(int maxpdusize) {
    this.maxpdusize = maxpdusize;
  }

  /**
   * Sets the maximum number of operations invoked by the SCU. For this association.
   *
   *@param n maximum number of operations invoked by the SCU.
   */
  public void setMaxOperationsInvoked(int n) {
    maxopinvoked = n;
  }

  /**
   * Returns the maximum number of operations invoked by the SCU. 
   *
   *@return the maximum number of operations.
   */
  public int getMaxOperationsInvoked() {
    return maxopinvoked;
  }

  /**
   * Sets the maximum number of operations performed by the SCU. For this association.
   *
   *@param n the maximum number of operations performed by the SCU.
   */
  public void setMaxOperationsPerformed(int n) {
    maxopperformed = n;
  }

  /**
   * Returns the maximum number of operations performed by the SCU. 
   *
   *@return the maximum number of operations.
   */
  public int getMaxOperationsPerformed() {
    return maxopperformed;
  }
	
  /**
   * Returns DEFAULT when no role selection was set for this abstract syntax. IllegalValueException
   * comes from UID.getUIDEntry.
   */
  public int getScuRole(int asid) throws IllegalValueException {
    int index = asroles.indexOf(UID.getUIDEntry(asid));
		
    if (index == -1) {
      return DEFAULT;
    }
    // The index found in asroles is valid for scuroles because the lists grow in step.
    return scuroles.get(index).intValue();
  }
	
  /**
   * The index is in role-selection order, not presentation-context order.
   */
  UIDEntry getAbstractSyntaxForRole(int index){
    return asroles.get(index);
  }
  int getRoles(){
    return asroles.size();
  }
	
  public int getScpRole(int asid) throws IllegalValueException {
    int index = asroles.indexOf(UID.getUIDEntry(asid));
		
    if (index == -1) {
      return DEFAULT;
    }
    return scproles.get(index).intValue();
  }

  /**
   * Returns the presentation context on position <var>i</var>.
   *
   *@return the presentation context for this <code>Request</code> object.
   */
  public PresentationContext getPresentationContext(int i) {
    return pcContexts.get(i);
  }

  /**
   * Looks up by presentation context id, not by position. Returns null when no context has that
   * id.
   */
  public PresentationContext findPresentationContext(int pcid) {
    return pcContextsMap.get(pcid);
  }

  /**
   * The id is narrowed to one byte, so ids above 127 come out negative.
   */
  public byte getPresentationContextID(int i) {
    return (byte) getPresentationContext(i).getID();
  }

  public int getID(int i) {
    return getPresentationContext(i).getID();
  }

  /**
   * Returns the presentation context size. this is the size of the {@link #pcContexts presentation context list}.
   *
   *@return the number of proposed presentation contexts.
   */
  public int getPresentationContexts() {
    return pcContexts.size();
  }

  public UIDEntry getAbstractSyntax(int i) {
    return getPresentationContext(i).getAbstractSyntax();
  }

  public int getTransferSyntaxes(int i) {
    return getPresentationContext(i).getProposedTS().size();
  }
	
  public UIDEntry getTransferSyntax(int i, int j) {
    return (UIDEntry) getPresentationContext(i).getProposedTS().get(j);
  }
	
  /**
   * The index is the presentation context position; the entry is null until
   * setExtendedNegotiationData fills it.
   */
  public byte[] getExtendedNegotiationData(int i) {
    return extnegdata.get(i);
  }

  /**
   * Returns the extended negotiations set on this <code>Request</code> object. 
   *
   *@return a <code>ExtendedNegotiation</code> array which contains the 
   *        extended negotations for this <code>Request</code> object.
   */
  public ExtendedNegotiation[] getExtendedNegotiations() {
    return extendedNegotiations;
  }

  /**
   * Sets the extended negotations for this <code>Request</code> object. 
   *
   *@param extendedNegotiations a <code>ExtendedNegotiation</code> array which 
   *        contains the extended negotations for this <code>Request</code> object.
   */
  public void setExtendedNegotiations(ExtendedNegotiation[] extendedNegotiations) {
    // A null argument is ignored, so negotiations once set cannot be cleared here.
    if (extendedNegotiations != null) this.extendedNegotiations = extendedNegotiations;
  }

  /**
   * Add a presentation context for this <code>Request</code> object. 
   *
   *@param asid the abstract syntax id.
   *@param tsids the transfer syntax ids.
   *@throws com.garberex.dicom.IllegalValueException if container has illegal values.
   *@see #addPresentationContext(int,int,int[])
   */
  public void addPresentationContext(int asid, int[] tsids) throws IllegalValueException {
    // let this method call the more general one,
    addPresentationContext(2 * pcContexts.size() + 1, asid, tsids);
  }

  /**
   * Add a presentation context for this <code>Request</code> object. This method converts all 
   * integers to a UID. If one entity has a problem, the conversion is
   * aborted and no internal data is touched. 
   *
   *@param id the id of the new presentation context
   *@param asid the abstract syntax id
   *@param tsids the transfer syntax id
   *@throws IllegalValueException when the abstract or transfersyntax id's are unknown.
   * @see #addPresentationContext(int, int[])
   */
  public void addPresentationContext(int id, int asid, int[] tsids) throws IllegalValueException {
    // Every id is converted before anything is stored, so an unknown id throws and leaves the
    // request unchanged.
    UIDEntry asentry,tsentries[];
    asentry=UID.getUIDEntry(asid);
    tsentries=new UIDEntry[tsids.length];
    for (int i=0;i<tsids.length;i++) {
      tsentries[i] = UID.getUIDEntry(tsids[i]);
    }
    // use remaining part for this operation
    addPresentationContext(id,asentry,tsentries);
  }

  /** 
   * Add a presentation context for this <code>Request</code> object.
   *
   *@param id the id of the new presentation context
   *@param asentry the abstract entry
   *@param tsentries the transfer syntax list.
   */
  public void addPresentationContext(int id, UIDEntry asentry, UIDEntry[] tsentries) {
    // The array is copied into a new ArrayList, so the context's transfer syntax list can grow and
    // does not share the caller's array.
    PresentationContext pcContext = new PresentationContext(id, asentry, new ArrayList(Arrays.asList(tsentries)));
    pcContexts.add(pcContext);
    // A repeated id replaces the map entry while both contexts stay in the list, so
    // findPresentationContext returns the most recently added one.
    pcContextsMap.put(pcContext.getID(), pcContext);
    // A null placeholder keeps extnegdata the same size as pcContexts, so
    // setExtendedNegotiationData(i, ...) addresses context i.
    extnegdata.add(null);
  }
	
  /**
   * The index must be an existing context position, or the list set throws
   * IndexOutOfBoundsException.
   */
  public void setExtendedNegotiationData(int index, byte[] data){
    extnegdata.set(index,data);
  }
  
  /**
   * Calling again for the same abstract syntax overwrites both roles instead of adding a second
   * entry.
   */
  public void setScuScpRoleSelection(int asid, int scurole, int scprole) throws IllegalValueException {
    UIDEntry asentry = UID.getUIDEntry(asid);
    int index = asroles.indexOf(asentry);
		
    if (index != -1) {
      scuroles.set(index, scurole);
      scproles.set(index, scprole);
    } else {
      asroles.add(asentry);
      scuroles.add(scurole);
      scproles.add(scprole);
    }
  }
  
  /**
   * @return the userIdentityNegotiationRequest
   */
  public UserIdentityNegotiationRequest getUserIdentityNegotiationRequest() {
    return userIdentityNegotiationRequest;
  }

  /**
   * @param userIdentityNegotiationRequest the userIdentityNegotiationRequest to set
   */
  public void setUserIdentityNegotiationRequest(UserIdentityNegotiationRequest userIdentityNegotiationRequest) {
    this.userIdentityNegotiationRequest = userIdentityNegotiationRequest;
  }


  /**
   * Multi-line dump of the request, with fixed-width columns padded by StringTool.fstr.
   */
  public String toString() {
    int w = 30;
    String s = "******************"+" ASSOCIATE REQUEST "+"*******************\n";
    s = s + StringTool.fstr("called title:", w) + calledtitle + "\n";
    s = s + StringTool.fstr("calling title:", w) + callingtitle + "\n";
    s = s + StringTool.fstr("implementation class UID:", w) + implclassuid + "\n";
    s = s + StringTool.fstr("implementation version name:", w) + implversionname + "\n";
    if (userIdentityNegotiationRequest != null) {
      s = s + "User Identity Negotiation\n";
      s = s + StringTool.fstr("  user identity type:", w) + userIdentityNegotiationRequest.getUserIdentityType()
        + " (" + userIdentityNegotiationRequest.getUserIdentityTypeString() + ")" + "\n";
      s = s + StringTool.fstr("  pos. response requested:", w) + (userIdentityNegotiationRequest.isPositiveResponseRequested() ? "1" : "0") + "\n";
    }

    // Request specific info
    s = s + StringTool.fstr("max PDU size:", w) + maxpdusize + "\n";
    s = s + StringTool.fstr("max operations invoked:", w) + maxopinvoked + "\n";
    s = s + StringTool.fstr("max operations performed:", w) + maxopperformed + "\n";
    s = s + StringTool.fstr("# presentation contexts:", w) + pcContexts.size() + "\n";

    // presentation contexts
    s = s + StringTool.fstr("nr", 5) + StringTool.fstr("pcid", 6) +
      StringTool.fstr("abstract syntax", 32) + StringTool.fstr("trasyn", 12) +
      StringTool.fstr("description", 55) + "\n";
    for (int i = 0; i < getPresentationContexts(); i++) {
      s = s + StringTool.fstr(i + "", 5) + StringTool.fstr("" + getID(i), 6) + StringTool.fstr(getAbstractSyntax(i).getValue(), 32);
      // concatenate list of proposed ts-es
      String t = "";
      for (int j = 0; j < getTransferSyntaxes(i); j++) {
        if (j > 0) {
          t = t + ",";
        }
        t = t + getTransferSyntax(i, j).getShortName();
      }
      s = s + StringTool.fstr(t, 12);
      s = s + StringTool.fstr(getAbstractSyntax(i).getName(), 55) + "\n";
    }
    // roles
    s = s + "non-default roles set:\n";
    boolean anyRoleListed = false;
    try {
      for (int i = 0; i < getRoles(); i++) {
        UIDEntry as = getAbstractSyntaxForRole(i);
        // An entry is listed when either role differs from DEFAULT (-1). An entry explicitly set
        // to DEFAULT for both roles is skipped.
        if (getScpRole(as.getConstant()) != DEFAULT || getScuRole(as.getConstant()) != DEFAULT) {
          anyRoleListed = true;
          s = s + StringTool.fstr(as.getName() + "", 55);
          String t = "";
          if (getScuRole(as.getConstant()) == SUPPORT_SCU_ROLE) {
            t = "SCU";
          } else if (getScuRole(as.getConstant()) == NO_SUPPORT_SCU_ROLE) {
            t = "NO-SCU";
          } else if (getScuRole(as.getConstant()) == DEFAULT) {
            t = "DEFAULT";
          }
          t = t + "/";
          if (getScpRole(as.getConstant()) == SUPPORT_SCP_ROLE) {
            t = t + "SCP";
          } else if (getScpRole(as.getConstant()) == NO_SUPPORT_SCP_ROLE) {
            t = t + "NO-SCP";
          } else if (getScpRole(as.getConstant()) == DEFAULT) {
            t = t + "DEFAULT";
          }
          s = s + StringTool.fstr(t, 30) + "\n";
        }
      }
      if (!anyRoleListed) {
        s = s + "none\n";
      }
    }
    catch (IllegalValueException ex) {
      // A failed role lookup is logged and ends the role section early; the closing line is still
      // appended.
      log.error("", ex);
    }
    s = s + "********************************************************";
    return s;
  }
}
