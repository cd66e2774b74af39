/*
 * Models one bytecode instruction of a method for stack and local-variable type tracking. The
 * constructor reads the ASM instruction node and its whitespace-split text from
 * Utils.instruction_to_string, then builds a PopClass that lists what the instruction pops and
 * pushes; field and invoke descriptors go through alterDescriptor, reverseDescriptor and
 * createPopClass to get there. During flow analysis, callers pass each incoming stack and
 * local-variable map to mergeStackIntoAsmline and mergeLocvarsIntoAsmline. These keep every
 * distinct TypeElem seen for each stack slot and each local index, and the getters read the result
 * either from the stack top or from the bottom. A construction error is caught, printed to
 * AsmOutput and recorded in success, and the remaining methods format the instruction for
 * listings, traces and branch summaries.
 */
package pac.agent.verifier;

import static pac.org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import pac.org.objectweb.asm.tree.AbstractInsnNode;
import pac.org.objectweb.asm.tree.LabelNode;
import pac.org.objectweb.asm.tree.LookupSwitchInsnNode;
import pac.org.objectweb.asm.tree.TableSwitchInsnNode;

public class AsmLine {
	private final AsmOutput asmOut;
	private int opcode;
	public AbstractInsnNode abstractNode; //TODO: private
	/**
	 * Label printed at the start of toString; when it is null and other_instLabels holds exactly
	 * one label, the constructor copies that label in.
	 */
	protected String instLabel;
	Vector<String> other_instLabels;
	private final LabelNode labelNode;
	/**
	 * Stays -1 until setVarInstructionIndex is called; toString prints it only when it is not -1.
	 */
	public int varInstructionIndex;//TODO: private
	private String classname;
	private String methodname;
	private String descriptor;
	/**
	 * Pop/push model for this instruction; opcodes the constructor does not handle leave it null
	 * until getPopClass fills it in.
	 */
	private PopClass dynamicPopClass;
	/**
	 * Set only for TABLESWITCH and LOOKUPSWITCH: the case labels in order, then the default label
	 * last when there is one.
	 */
	Vector<LabelNode> switch_label_targets;
	protected String jumpToLabel;// used in output of flow graph of asmlines
	protected AsmLine jumpToTarget;
	protected boolean isJumpTargetInsn;
	private final Vector<Vector<TypeElem>> stackClones;
	private final Vector<Vector<AsmLine>> traversalClones;
	private final Vector<LocalVars> localVarsClones;
	/**
	 * One entry per stack depth, with index 0 at the bottom of the stack; each entry holds the
	 * distinct alternative TypeElems merged in at that depth.
	 */
	public final Vector<Vector<TypeElem>> stackSet;
	/**
	 * Runs parallel to stackSet: entry [i][k] is the AsmLine that pushed stackSet[i][k], because
	 * both are appended together in mergeStackIntoAsmline.
	 */
	private final Vector<Vector<AsmLine>> stackSet_asmlines_who_push;
	/**
	 * Local-variable index mapped to the distinct TypeElems merged in for that local.
	 */
	public final Hashtable<Integer, Vector<TypeElem>> locVarsSet;
	protected boolean alreadyTraversed;
	protected boolean alreadyTraversed_2;
	
	private int lineNumber;
	private final int offset, index;
	/**
	 * A non-null value appends "(+)" in toString; IChangedHisConst appends "(-)".
	 */
	AsmLine whoChangedMyConst;
	AsmLine IChangedHisConst;
	private final Vector<Vector<AsmLine>> terminalTraversalClones;
	/**
	 * Cleared by the constructor's catch when any MsgException is thrown while building the pop
	 * class; read through get_success.
	 */
	private boolean success = true;
	public Vector<Visitations.VM> vm_expansions;//given call site
	public Visitations.VM common_parent_vm;//given call site
	public Visitations.VM vm_of_asmline;
	public boolean reachable;

	
	/**
	 * Builds the instruction model in three steps: copy the inputs, sort the opcode into a token
	 * index, then derive the descriptor and PopClass from the instruction text. Any MsgException
	 * in the last two steps is printed as ERROR and clears success instead of propagating, so
	 * callers must check get_success.
	 */
	public AsmLine(AsmOutput asmOut, int opcode, String label, Vector<String> other_labels, LabelNode labelnode,
			AbstractInsnNode inst, int offset, int index){
		
		int type;//the "id" of which descriptor that we're using from the split up string in "Utils.instruction_to_string()"
		int DESCR_m_3 = 3;
		int DESCR_m_2 = 2;
		int DESCR_m_1 = 1;
		int DESCR_NULL = -1;
		this.asmOut = asmOut;
				
		//boiler-plate constructor stuff
		this.opcode = opcode;//of the instruction being created/handled
		abstractNode = inst;
		instLabel = label;
		other_instLabels = other_labels;
		// The three nested ifs act as one condition: instLabel is null and other_instLabels is
		// non-null with a single element.
		if(instLabel == null)
		if(other_instLabels != null)
		if(other_instLabels.size() == 1)
			instLabel = other_instLabels.elementAt(0);
		labelNode = labelnode;
		varInstructionIndex = -1;//default - may be reset using setVarInstructionIndex()
		stackClones = new Vector<Vector<TypeElem>>();
		traversalClones = new Vector<Vector<AsmLine>>();
		localVarsClones = new Vector<LocalVars>();
		alreadyTraversed = false;
		lineNumber = -1;
		this.offset = offset;
		this.index = index;
		isJumpTargetInsn = false;
		terminalTraversalClones = new Vector<Vector<AsmLine>>();
		reachable = false;

		// stackSet, its push-owner vector and locVarsSet start empty, so the merge getters return
		// empty or null until the first merge.
		stackSet = new Vector<Vector<TypeElem>>();//initialise stack merge set
		stackSet_asmlines_who_push = new Vector<Vector<AsmLine>>();
		locVarsSet = new Hashtable<Integer, Vector<TypeElem>>();//initialise the Local Vars merge set
		
		//set "type":
		try{
			// For field and invoke instructions, type is the index of the descriptor token in the
			// split text: for example, 3 for GETFIELD and 2 for INVOKEVIRTUAL. DESCR_NULL sends
			// the opcode to the per-opcode handling below.
			switch(opcode){
			case TABLESWITCH: {
				TableSwitchInsnNode tnode = (TableSwitchInsnNode)inst;
				switch_label_targets = new Vector<LabelNode>();
				Iterator<LabelNode> iter = tnode.labels.iterator();
				while(iter.hasNext()){//copy to Vector
					LabelNode lnode = iter.next();
					switch_label_targets.add(lnode);
				}
				// Appending the default after the cases makes it the final target, so consumers
				// can tell it apart by position.
				if(tnode.dflt != null)
				switch_label_targets.add(tnode.dflt);
				type = DESCR_NULL;
			}break;
			case LOOKUPSWITCH: {
				LookupSwitchInsnNode node = (LookupSwitchInsnNode)inst;
				switch_label_targets = new Vector<LabelNode>();
				Iterator<LabelNode> iter = node.labels.iterator();
				while(iter.hasNext()){//copy to vector
					LabelNode lblnode = iter.next();
					switch_label_targets.add(lblnode);
				}
				if(node.dflt != null)
					switch_label_targets.add(node.dflt);
				type = DESCR_NULL;
			}break;
			case GETSTATIC:
			case PUTSTATIC:
			case GETFIELD:
			case PUTFIELD: type = DESCR_m_3;break;
			case INVOKEVIRTUAL:
			case INVOKESPECIAL:
			case INVOKESTATIC:
			case INVOKEINTERFACE: type = DESCR_m_2;break;
			case MULTIANEWARRAY:
				type = DESCR_m_1; break;
			default: type = DESCR_NULL;
			}
			
			// Opcodes with no descriptor token. Only the cases listed here set dynamicPopClass;
			// every other opcode leaves it null for lazy creation in getPopClass.
			if(type == DESCR_NULL){
				switch(opcode){
				case BIPUSH:
				case SIPUSH: {
					//TODO: move everything below to Pop-classes
					TypeElem[] pops = new TypeElem[0];
					TypeElem[] pushes = new TypeElem[1];
					// The split assumes the opcode name is tkns[0] and the operand is tkns[1]. A
					// text with no operand token makes tkns[1] throw, and that exception is not a
					// MsgException.
					String desc_str = Utils.instruction_to_string(inst);
					String[] tkns = desc_str.split("\\s+");
					// BYTE and SHORT are the types createPopClass uses for 'B' and 'S', so a
					// pushed literal has the same type as a byte or short read from a descriptor;
					// tkns[1] is the literal operand.
					int type2 = opcode == BIPUSH ? PopClass.BYTE : PopClass.SHORT;
					pushes[0] = new TypeElem(type2, null, tkns[1]);
					PopClass pclass = new PopClass(this, opcode == BIPUSH ? "bipush" : "sipush", pops, pushes);
					descriptor = tkns[1];
					dynamicPopClass = pclass;
				}break;
				case NEW: {//pushes obj onto stack with classname
					String str = Utils.instruction_to_string(inst);
					String[] tkns = str.split("\\s+");
					descriptor = tkns[1];//classname
					dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
					dynamicPopClass.changePush(0, descriptor);
				}break;
				case NEWARRAY: {//pushes array obj onto stack with primitive type
					String str = Utils.instruction_to_string(inst);
					String[] tkns = str.split("\\s+");
					// Maps each ASM primitive array tag to this verifier's type name; for double
					// and long arrays it uses the first-word name. Any other tag throws
					// MsgException, which the constructor's catch turns into success = false.
					descriptor = tkns[1];//array descriptor (eg, "T_BOOLEAN")
					String type_str;
					if(descriptor.equals("T_BYTE"))
						type_str = "byte";
					else if(descriptor.equals("T_BOOLEAN"))
						type_str = "bool";
					else if(descriptor.equals("T_CHAR"))
						type_str = "char";
					else if(descriptor.equals("T_INT"))
						type_str = "int";
					else if(descriptor.equals("T_SHORT"))
						type_str = "short";
					else if(descriptor.equals("T_FLOAT"))
						type_str = "float";
					else if(descriptor.equals("T_DOUBLE"))
						type_str = "double-word1";
					else if(descriptor.equals("T_LONG"))
						type_str = "long-word1";
					else throw new MsgException("Unable to set array primitive type\nUnknown primitive in descriptor: "+descriptor);
					dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
					dynamicPopClass.changePush(0, type_str);
				}break;
				case ANEWARRAY: {//pushes onto stack arr for ref-objects
					String str = Utils.instruction_to_string(inst);
					String[] tkns = str.split("\\s+");
					String type_str = tkns[1];//for example, "[[Ljava/lang/Object;"
					descriptor = type_str;
					String to_push = descriptor;
					// Only array element descriptors go through descriptorTypeToStr; a plain class
					// name such as java/lang/String is pushed unchanged.
					if(descriptor.startsWith("["))
						to_push = Utils.descriptorTypeToStr(descriptor);
					dynamicPopClass =  Opcodes.getPopClassFromOpcode(this, opcode);
					dynamicPopClass.changePush(0, to_push); //push 1 x TYPE_REF
				}break;
				case CHECKCAST: {//push NEW class onto stack
					String str = Utils.instruction_to_string(inst);
					String[] tkns = str.split("\\s+");
					descriptor = tkns[1];
					String to_push;
					// For an array cast target, the converted type loses its first character and
					// is wrapped, producing a push type of the form array-ref(...).
					if(descriptor.startsWith("[")){
						String str2 = Utils.descriptorTypeToStr(descriptor);
						StringBuffer buf3 = new StringBuffer();
						buf3.append("array-ref(");
						buf3.append(str2.substring(1));
						buf3.append(")");
						to_push = buf3.toString();
					}
					else to_push = descriptor;
					dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
					dynamicPopClass.changePush(0, to_push);
				}break;
				case INSTANCEOF: {//replaces classref with integer
					String str = Utils.instruction_to_string(inst);
					String[] tkns = str.split("\\s+");
					descriptor = tkns[1];//classname
					dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
					// INSTANCEOF changes the popped reference's expected class rather than the
					// push, which stays whatever getPopClassFromOpcode gives.
					dynamicPopClass.changePop(0, descriptor);
				}break;
				case ICONST_0:
					dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
					// Records the literal each ICONST pushes, so constant values can be tracked
					// through the merged stack.
					dynamicPopClass.setPushConstVal(0, "0");
					break;
				case ICONST_1:
					dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
					dynamicPopClass.setPushConstVal(0, "1");
					break;
				case ICONST_2:
					dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
					dynamicPopClass.setPushConstVal(0, "2");
					break;
				case ICONST_3:
					dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
					dynamicPopClass.setPushConstVal(0, "3");
					break;
				case ICONST_4:
					dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
					dynamicPopClass.setPushConstVal(0, "4");
					break;
				case ICONST_5:
					dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
					dynamicPopClass.setPushConstVal(0, "5");
					break;
				case CALOAD:
					dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
					dynamicPopClass.setPushConstVal(0, "C");//CHAR
					break;
				}
			}
			else {//all other instructions handled here
				// Field, invoke and MULTIANEWARRAY instructions: the owner and name are taken from
				// tkns[1], and the descriptor from the token picked by type.
				String str = Utils.instruction_to_string(inst);
				String[] tkns = str.split("\\s+");
				//Pertinent info in tkns[1] and (if relevent) tkns[2] and tkns[3]
				if(opcode == MULTIANEWARRAY){
					// MULTIANEWARRAY text carries the array descriptor in tkns[1] and the
					// dimension count in tkns[2]; alterDescriptor later expands that count into
					// int pops.
					classname = tkns[1];
					descriptor = tkns[2];
				}
				else {
					
					switch(opcode){
					case GETSTATIC:
					case GETFIELD:
						classname = tkns[1];
						break;
					case INVOKEVIRTUAL:
					case INVOKESPECIAL:
					case INVOKESTATIC:
					case INVOKEINTERFACE: {
						String tmp = tkns[1];
						// The invoke token has the form owner.name, split at the first dot: for
						// example, a/B.foo gives classname a/B and methodname foo.
						int posn = tmp.indexOf(".");
						classname = tmp.substring(0, posn);
						methodname = tmp.substring(posn+1);
					}break;
					// PUTSTATIC and PUTFIELD end up here, so all four field opcodes keep the whole
					// tkns[1] as classname, including the ".field" part that alterDescriptor cuts
					// off for GETFIELD and PUTFIELD.
					default: classname = tkns[1];
					}
					descriptor = tkns[type];
				}
				
				//preparation of descriptor
				String opcodeName = Opcodes.opcodeNameFromOpcodeInt(this, opcode);
				// Rewrites the descriptor into "(pops)pushes" form before it is parsed, with pops
				// ordered top of stack first.
				String descriptor_altered = alterDescriptor(classname, descriptor, opcode);
				dynamicPopClass = createPopClass(opcode, opcodeName, descriptor_altered);
			}
		}
		catch(MsgException ex) {
			asmOut.println("ERROR: "+ex.getMessage());
			success = false;
		}
	}//end of constructor
	
	/**
	 * Only other_instLabels is searched, so a label held only in instLabel is not found.
	 */
	public boolean asmline_contains_this_label(String label){
		boolean retval = false;
		if(other_instLabels == null) retval = false;
		else retval = other_instLabels.contains(label);
		return retval;
	}

	/**
	 * Prints one line per stack slot, starting from the top (the last stackSet entry), with
	 * alternatives joined by " | "; an expression tree follows each element that has one. Slots
	 * with no elements print no line.
	 */
	public String asmline_stackset_toString(String title, String indent){
		StringBuffer buf = new StringBuffer();
		if(stackSet != null){
			buf.append(title); buf.append("\n");
			for(int i=stackSet.size()-1; i>=0; i--){
				boolean firsttime = true;
				Vector<TypeElem> elems = stackSet.elementAt(i);
				for(TypeElem elem : elems){
					if(firsttime){
						firsttime = false;
						buf.append(indent);
					}
					else buf.append(" | ");
					String elemStr = elem.toString();
					buf.append(elemStr);
				}
				if(firsttime == false)buf.append("\n");

				//the following code is for trying to print tree information about this stackslot
				for(int j=0; j<elems.size(); j++){
					TypeElem indexedElem = elems.elementAt(j);
					String str = indexedElem.getTree_asString("               ");
					if(str != null){
						buf.append("               Expression tree for:"); buf.append(j); buf.append("\n");
						buf.append(str); buf.append("\n");
					}
				}	
			}
		}
		return buf.toString();
	}

	/**
	 * Merges one incoming stack, listed bottom-first, into stackSet slot by slot, comparing with
	 * TypeElem.equals at the given debugLevel. A slot past the current depth is created with the
	 * element. Otherwise the element is appended only when no equal alternative exists, and in
	 * that case its pusher from stack_asmline is recorded at the same position. For example,
	 * merging [INT, OBJ] and then [INT, FLOAT] leaves slot 0 as {INT} and slot 1 as {OBJ, FLOAT}.
	 * stack_asmline must be at least as long as stack_typeElem, and a shorter incoming stack
	 * leaves the higher slots untouched.
	 */
	protected void mergeStackIntoAsmline(Vector<TypeElem> stack_typeElem, Vector<AsmLine> stack_asmline, int debugLevel){
		for(int i=0; i<stack_typeElem.size(); i++){
			TypeElem type_elem = stack_typeElem.elementAt(i);
			if(i >= stackSet.size()){
				Vector<TypeElem> vec = new Vector<TypeElem>();
				vec.add(type_elem);
				stackSet.addElement(vec);
				Vector<AsmLine> vec_2 = new Vector<AsmLine>();
				vec_2.add(stack_asmline.elementAt(i));
				stackSet_asmlines_who_push.addElement(vec_2);
			}
			else {
				Vector<TypeElem> asmline_typeElems = stackSet.elementAt(i);
				boolean foundEquiv = false;
				for(int j=0; foundEquiv == false && j<asmline_typeElems.size(); j++){
					TypeElem existingElem = asmline_typeElems.elementAt(j);
					if(type_elem.equals(existingElem, debugLevel)){
						foundEquiv = true;
					}
				}
				if(foundEquiv == false){
					asmline_typeElems.add(type_elem);
					Vector<AsmLine> asmlines = stackSet_asmlines_who_push.elementAt(i);
					asmlines.add(stack_asmline.elementAt(i));
				}
			}
		}
	}
	
	/**
	 * Same merge for locals, keyed by local index: a new index gets a one-element vector, and an
	 * existing index gains the element only when no equal alternative is already stored. Indexes
	 * missing from the incoming map keep their earlier alternatives.
	 */
	protected void mergeLocvarsIntoAsmline(Hashtable<Integer, TypeElem> localvars, int debugLevel){
		//merge in new set of local vars
		Enumeration<Integer> keys = localvars.keys();
		while(keys.hasMoreElements()){
			Integer intobj = keys.nextElement();
			TypeElem elem = localvars.get(intobj);//constructed stack
			Vector<TypeElem> vec = locVarsSet.get(intobj);//merged stack
			if(vec == null){//weak-link in merge_chain
				vec = new Vector<TypeElem>();
				vec.add(elem);
				locVarsSet.put(intobj, vec);
			}
			else {//normal part of merge_chain;
				boolean found = false;
				for(TypeElem existingElem : vec){
					if(elem.equals(existingElem, debugLevel)){
						found = true;
					}
				}
				if(found == false)vec.add(elem);
			}
		}//end of merging
	}
	
	public Vector<TypeElem> getMergedLocVarElementAt(int index){
		return locVarsSet.get(index);
	}
	
	/**
	 * Keys are copied out of the Hashtable, whose enumeration order is unspecified, and sorted
	 * ascending so callers visit locals in index order.
	 */
	public Vector<Integer> getMergedLocVarIndexes(){
		Vector<Integer> keysvec = new Vector<Integer>();
		Enumeration<Integer> keys = locVarsSet.keys();
		while(keys.hasMoreElements())keysvec.addElement(keys.nextElement());
		Collections.sort(keysvec);//for hashtable retrieval, sorting important
		return keysvec;
	}
	
	/**
	 * The index counts from the top of the stack. Returns the first alternative marked
	 * isTainted_always; if there is none, the last one marked isTainted; otherwise null. For
	 * example, alternatives {a tainted, b tainted, c untainted} return b.
	 */
	public TypeElem getTaintedMergedStackElemAt(int index){
		Vector<TypeElem> elems = getMergedStackSetAt(index);
		TypeElem elem_tainted_always = null;
		TypeElem elem_tainted = null;
		for(TypeElem elem : elems){
			if(elem.isTainted)
				elem_tainted = elem;//just take last one
			if(elem.isTainted_always){
				elem_tainted_always = elem;
				break;
			}
		}
		return elem_tainted_always == null ? elem_tainted : elem_tainted_always;
	}
	
	public TypeElem getMergedStackElemAt(int index){// first merged element of the stack slot, counted from the top
		// Index 0 is the top of the stack, so on a three-slot stack index 2 reads stackSet[0]. An
		// empty stack gives null, but an index past the depth throws from elementAt.
		Vector<TypeElem> elems = stackSet.size() == 0 ? null : stackSet.elementAt(stackSet.size()-1-index);
		return elems != null && elems.size() > 0 ? elems.elementAt(0) : null;
	}
	
	public Vector<TypeElem> getMergedStackSetAt(int index){
		// An empty stackSet returns a fresh empty vector, so changes to it never reach this
		// AsmLine.
		return stackSet.size() == 0 ? new Vector<TypeElem>() : stackSet.elementAt(stackSet.size()-1-index);
	}
	
	/**
	 * Uses the same top-based major index as getMergedStackSetAt; minor_index picks the
	 * alternative, matching the position in that slot's TypeElem vector.
	 */
	public AsmLine getMergeStack_asmline_who_push_at(int major_index, int minor_index){//asmline that pushed the given merged stack element
		Vector<AsmLine> asmlines;
		if(stackSet_asmlines_who_push.size() == 0){
			asmlines = new Vector<AsmLine>();
		}
		else {
			asmlines = stackSet_asmlines_who_push.elementAt(stackSet_asmlines_who_push.size()-1-major_index);
		}
		return asmlines.elementAt(minor_index);
	}
	
	/**
	 * Bottom-first list of each slot's first alternative. Every slot is created holding one
	 * element, so elementAt(0) always exists.
	 */
	public Vector<TypeElem> getMergedStackAllElems(){
		Vector<TypeElem> elems = new Vector<TypeElem>();
		for(int i=0; i<stackSet.size(); i++){
			Vector<TypeElem> merge_elems = stackSet.elementAt(i);
			elems.add(merge_elems.elementAt(0));//first merged element of each slot
		}
		return elems;
	}
	
	public int getMergedLocalsSize(){
		return locVarsSet.size();
	}
	
	/**
	 * Throws MsgException when the number of distinct local indexes merged in exceeds max.
	 */
	public void checkMergedLocalsOk(int max) throws MsgException{
		if(locVarsSet.size() > max)
			throw new MsgException("Number of local variables:"+locVarsSet.size()+" at instruction exceeds max:"+max);
	}
	
	/**
	 * Throws MsgException when the merged stack depth exceeds max.
	 */
	public void checkMergedStackMaxOk(int max) throws MsgException{
		if(stackSet.size() > max)
			throw new MsgException("Stack size:"+stackSet.size()+" at instruction exceeds max:"+max);
	}
	
	/**
	 * Prints locals in ascending index order, one line each as "index: alt | alt".
	 */
	public String asmline_locvarSet_toString(String title, String indent){
		StringBuffer buf = new StringBuffer();
		buf.append(title); buf.append("\n");
		Enumeration<Integer> keys = locVarsSet.keys();
		Vector<Integer> key_vec = new Vector<Integer>();
		while(keys.hasMoreElements()){
			Integer intobj = keys.nextElement();
			key_vec.add(intobj);
		}
		Collections.sort(key_vec);//keys are now in integer order
		Iterator<Integer> iter = key_vec.iterator();
		while(iter.hasNext()){
			Integer intobj = iter.next();
			buf.append(indent);
			buf.append(intobj.toString()); buf.append(": ");
			Vector<TypeElem> vec = locVarsSet.get(intobj);
			boolean firstTime = true;
			for(TypeElem elem: vec){
				if(firstTime == false)buf.append(" | ");
				buf.append(elem.toString());
				firstTime = false;
			}
			buf.append("\n");
		}
		return buf.toString();
	}
	
	public int get_index(){
		return index;
	}

	/**
	 * Pads the label column to FIRST_INDENT characters (for example, label L3 gets four blanks),
	 * then appends the opcode and whichever operand parts are set. Unset values (-1 or null) are
	 * skipped, and UNREACHABLE is added while reachable is still false.
	 */
	public String toString(){
		int FIRST_INDENT = 6;
		final String BLANKS = "                 ";
		StringBuffer buf = new StringBuffer();
		if(instLabel == null){
			String str = BLANKS.substring(0, FIRST_INDENT);
			buf.append(str);
		}
		else {
			int blankLen = FIRST_INDENT - instLabel.length();
			buf.append(instLabel);
			buf.append(BLANKS.substring(0, blankLen));
		}
		String opcodeName = getOpcodeName();
		buf.append(opcodeName);
		
		if(whoChangedMyConst != null)
			buf.append("(+)");
		if(IChangedHisConst != null)
			buf.append("(-)");
		if(jumpToLabel != null){
			buf.append(" "); buf.append(jumpToLabel);}
		if(varInstructionIndex != -1){
			buf.append(" "); buf.append(varInstructionIndex);}
		if(classname != null){
			buf.append(" "); buf.append(classname);}
		if(methodname != null){
			buf.append("."); buf.append(methodname);}
		if(descriptor != null){
			buf.append(" "); buf.append(descriptor);
		}
		if(lineNumber != -1){buf.append("   "); buf.append("Line:"); buf.append(lineNumber);}
		if(offset != -1){buf.append("  "+"offset:"); buf.append(offset);}
		if(reachable == false){
			buf.append(" UNREACHABLE");
		}
		return buf.toString();
	}
	
	/**
	 * Trace line of the form: optional entry-point marker, method name, optional formal
	 * parameters, line number, then the opcode and operand in brackets. Returns and ALOAD show no
	 * operand, non-interface invokes show owner.name, field opcodes show classname, and NEW shows
	 * its descriptor. vm_of_asmline must be set before this is called.
	 */
	public String toString_for_trace_output(Visitations visitations, boolean output_desc, Vector<String> entry_points){
		String val;
		int linenumber = getLineNumber();
		switch(opcode){
		// The return instructions (ireturn to areturn) and aload show no operand.
		case IRETURN: val = ""; break;
		case LRETURN: val = ""; break;
		case FRETURN: val = ""; break;
		case DRETURN: val = ""; break;
		case ARETURN: val = ""; break;
		case INVOKEVIRTUAL: val = classname + "." + methodname; break;
		case INVOKESPECIAL: val = classname + "." + methodname; break;
		case INVOKESTATIC: val = classname + "." + methodname; break;
		case ALOAD:
			val = ""; break;
		case GETSTATIC:
		case PUTSTATIC:
		case GETFIELD:
		case PUTFIELD:
			val = classname; break;
		case NEW: val = descriptor; break;
		default: val = "";
		}
		String opcode_string = getOpcodeName();
		StringBuffer buf = new StringBuffer();
		if(entry_points != null){
			// A "-" prefix marks instructions whose method, as "full name + space + formal
			// params", appears in entry_points; all others get a space so the columns line up.
			String str = vm_of_asmline.full_methodname()+" "+vm_of_asmline.get_formal_params();
			buf.append(entry_points.contains(str) ? "-" : " ");
		}
		buf.append(vm_of_asmline.full_methodname());
		if(output_desc){
			String desc = vm_of_asmline.get_formal_params();
			buf.append(" "); buf.append(desc);
		}
		buf.append("  "); buf.append(linenumber);
		buf.append("  ["); buf.append(opcode_string);
		if((val.length() > 0))buf.append(" ");
		buf.append(val);
		buf.append("]");
		return buf.toString();
	}
	
	/**
	 * Prints toString on one line, then the pop and push lists indented by INDENT blanks.
	 */
	public void printAsmLine(){
		int INDENT = 9;
		final String BLANKS = "                 ";
		asmOut.print(toString());
		boolean needEoln = true;
		PopClass pclass = getPopClass();
		asmOut.println();
		pclass.printPops(asmOut, BLANKS.substring(0, INDENT));
		pclass.printPushes(asmOut, BLANKS.substring(0, INDENT));
		// needEoln is cleared just before the test, so the final println never runs.
		needEoln = false;
		if(needEoln) asmOut.println();
	}//end of printAsmLine()
	
	protected void setDynamicPopClass(PopClass dynamicPopClass){
		this.dynamicPopClass = dynamicPopClass;
	}
	
	protected void changeOpcode(int newOpcode){
		opcode = newOpcode;
	}
	
	/**
	 * May differ from the original instruction after changeOpcode.
	 */
	public int getOpcode(){
		return opcode;	
	}
	
	protected void setVarInstructionIndex(int indx){
		varInstructionIndex = indx;	
	}
	
	protected void addStackClone(Vector<TypeElem> stackClone){
		stackClones.add(stackClone);	
	}
	
	protected void addLocalVarsClone(LocalVars localVarsClone){
		localVarsClones.add(localVarsClone);	
	}
	
	protected void addTraversalClone(Vector<AsmLine> asmlineVector){
		traversalClones.add(asmlineVector);	
	}
	
	protected void addToTerminalTraversals(Vector<AsmLine> asmlineVector){
		terminalTraversalClones.add(asmlineVector);
	}
	
	protected void setDescriptor(String descriptor){
		this.descriptor = descriptor;
	}
	
	public String getDescriptor(){
		return descriptor;
	}
	
	public String getClassName(){
		return classname;	
	}
	
	public String getMethodName(){
		return methodname;	
	}

	public void setLineNumber(int lineNumber){
		this.lineNumber = lineNumber;
	}
	
	public int getLineNumber(){
		return lineNumber;	
	}
	
	protected LabelNode getLabelNode(){
		return labelNode;
	}
	
	protected int getTraversalClonesSize(){
		return traversalClones.size();	
	}
	
	protected Vector<AsmLine> getTraversalClonesElementAt(int traversalNum){
		return traversalClones.elementAt(traversalNum);	
	}
	
	protected Vector<Vector<AsmLine>> getTraversalClones(){
		return traversalClones;
	}
	
	protected Vector<Vector<AsmLine>> getTerminalTraversalClones(){
		return terminalTraversalClones;	
	}
	
	protected int getStackClonesSize(){
		return stackClones.size();	
	}
	
	protected Vector<TypeElem> getStackClonesElementAt(int index){
		return stackClones.elementAt(index);	
	}
	
	protected LocalVars getLocalVarsClonesElementAt(int index){
		return localVarsClones.elementAt(index);
	}
	
	protected int getLocalVarsClonesSize(){
		return localVarsClones.size();
	}
	
	boolean get_success(){
		return success;	
	}
	
	/**
	 * Finds this line with indexOf, which uses identity because AsmLine does not override equals.
	 * Returns null when this line is absent or is the method's last instruction.
	 */
	public AsmLine get_next_asmline(Vector<AsmLine> asmlines_of_method){
		int index = asmlines_of_method.indexOf(this);
		AsmLine next_asmline = (index > -1 && index < asmlines_of_method.size()-1) 
			? asmlines_of_method.elementAt(index+1) : null;
		return next_asmline;		
	}

	/**
	 * Lazily creates the default pop class for opcodes the constructor did not handle or left
	 * null.
	 */
	public PopClass getPopClass(){
		if(dynamicPopClass == null){
			dynamicPopClass = Opcodes.getPopClassFromOpcode(this, opcode);
		}
		return dynamicPopClass;
	}
	
	public String getOpcodeName(){
		// Opcode values of 1000 or more are shown as formal_param with the value minus 1000 (for
		// example, 1002 gives formal_param:2), so they never reach the opcode-name table.
		String opcodename = opcode >= 1000 ?
			("formal_param:"+(opcode - 1000)) 
			: Opcodes.opcodeNameFromOpcodeInt(this, opcode);
		return opcodename;	
	}

	public int getStackMergeSetSize(){
		return stackSet.size();	
	}
	
	/**
	 * Unlike getMergedStackSetAt, this index counts from the bottom of the stack and returns null
	 * when out of range.
	 */
	public Vector<TypeElem> getStackMergeAtIndex(int index){
		return index < 0 || index >= stackSet.size() ? null : stackSet.elementAt(index);
	}

	/**
	 * True only when the owner is StringBuilder or StringBuffer and the receiver's object type
	 * equals the return type. The receiver is pops[length-1] because the altered descriptor puts
	 * it last.
	 */
	private boolean obj_returns_itself(TypeElem[] pops, String ret_desc){//kind of a kludge
		boolean retval = false;
		if(classname.equals("java/lang/StringBuilder") || classname.equals("java/lang/StringBuffer")){
			TypeElem elem = pops[pops.length-1];
			if(elem.getObjType().equals(ret_desc))
				retval = true;
		}
		return retval;
	}

	/**
	 * Parses an altered descriptor one character at a time. '(' starts collecting pops and ')'
	 * freezes them, then collection switches to pushes. For example, "(I)J" gives pops [INT] and
	 * pushes [LONG_WORD_2, LONG_WORD_1]. If no ')' appears, pops stays null.
	 */
	PopClass createPopClass(int opcode, String opcodeName, String descriptor) throws MsgException{
		final int DOING_PUSHES = 1;
		final int DOING_POPS = 2;
		final int DOING_NOTHING = 3;
		int doingWhat = DOING_NOTHING;
		
		Vector<TypeElem> vec = new Vector<TypeElem>();
		TypeElem[] pushes = null;
		TypeElem[] pops = null;
		char[] des = descriptor.toCharArray();
		doingWhat = DOING_NOTHING;
		for(int j=0; j<des.length; j++){
			char ch = des[j];
			switch(ch){
			case '(': doingWhat = DOING_POPS; break;
			case ')': {
				pops = new TypeElem[vec.size()];
				for (int i = 0; i < vec.size(); i++)
					pops[i] = vec.elementAt(i);
				vec = new Vector<TypeElem>();
				doingWhat = DOING_PUSHES;
			}break;
			case 'Z': {
				vec.add(new TypeElem(PopClass.BOOL, null));
			}break;
			case 'C': {
				vec.add(new TypeElem(PopClass.CHAR, null));
			}break;
			case 'B': {
				vec.add(new TypeElem(PopClass.BYTE, null));
			}break;
			case 'S': {
				vec.add(new TypeElem(PopClass.SHORT, null));
			}break;
			case 'I': {
				vec.add(new TypeElem(PopClass.INT, null));
			}break;
			case 'F': {
				vec.add(new TypeElem(PopClass.FLOAT, null));
			}break;
			case 'D': {
				// Two-word values are stored word1 then word2 when popped but word2 then word1
				// when pushed, so each array keeps the same order relative to the top of the
				// stack.
				if(doingWhat == DOING_POPS){
					vec.add(new TypeElem(PopClass.DOUBLE_WORD_1, null));
					vec.add(new TypeElem(PopClass.DOUBLE_WORD_2, null));
				}
				else if(doingWhat == DOING_PUSHES){
					vec.add(new TypeElem(PopClass.DOUBLE_WORD_2, null));
					vec.add(new TypeElem(PopClass.DOUBLE_WORD_1, null));
				}
				else throw new MsgException("'D' symbol read in descriptor: "+descriptor+"\n"
					+"Am neither popping nor pushing double");
			}break;
			case 'J': {
				if(doingWhat == DOING_POPS){
					vec.add(new TypeElem(PopClass.LONG_WORD_1, null));
					vec.add(new TypeElem(PopClass.LONG_WORD_2, null));
				}
				else if(doingWhat == DOING_PUSHES){
					vec.add(new TypeElem(PopClass.LONG_WORD_2, null));
					vec.add(new TypeElem(PopClass.LONG_WORD_1, null));
				}
				else throw new MsgException("'J' symbol read in descriptor: "+descriptor+"\n"
					+"Am neither popping nor pushing long-word");
			}break;
			case 'L': {
				// ret_desc is the class name without L and ;. For example, Ljava/lang/String;
				// gives java/lang/String.
				String ret_desc = descriptor.substring(j+1, descriptor.indexOf(';', j));//ret_str is class descriptor
				// For StringBuilder-style chained calls, the receiver's own TypeElem is pushed
				// back instead of a new reference, so the result stays linked to the same object.
				if(doingWhat == DOING_PUSHES && opcode == INVOKEVIRTUAL && obj_returns_itself(pops, ret_desc))
					vec.add(pops[pops.length-1]);
				else 
					vec.add(new TypeElem(PopClass.OBJ_REF, ret_desc));

				// Moves j onto the closing ';', so the for loop continues with the next type.
				do {
					j++;//skip to next ; char		
				}while(des[j] != ';');
			}break;
			case '[': {
				int index = j;
				while(des[index] == '['){
					index++;
				}
				// Scans past every '[' and, for an object element type, to its ';'. For example,
				// [[Ljava/lang/Object; gives the substring [Ljava/lang/Object;, one leading '['
				// shorter, which is then converted by descriptorTypeToStr.
				if(des[index] == 'L'){//followed by an L...
					while(des[index] != ';'){
						index++;
					}
				}
				String arrayObjType = descriptor.substring(j+1, index+1);
				arrayObjType = Utils.descriptorTypeToStr(arrayObjType);
				TypeElem elem = new TypeElem(PopClass.ARRAY_REF, arrayObjType);
				vec.add(elem);
				// j is left on the last character of the array type, so the loop's increment moves
				// to the next type.
				j = index;
			}break;
			case 'V':break;//assuming void never seen as a parameter, otherwise, signals empty array in vec
			default:{
				throw new MsgException("Unknown type symbol encountered "+ch);
			}
			}
		}
		// Whatever was collected after ')' becomes the pushes; a 'V' return adds nothing, which
		// gives an empty push array.
		pushes = new TypeElem[vec.size()];
		for (int i = 0; i < vec.size(); i++)
			pushes[i] = vec.elementAt(i);

		return new PopClass(this, opcodeName, pops, pushes);
	}
	
	private String alterDescriptor(String classname, String descriptor, int opcode) throws MsgException{
		String descriptor_altered = descriptor;
		//alterine descriptors:
		switch(opcode){
		case GETSTATIC: {
			descriptor_altered = "()"+descriptor;
		}break;
		case PUTSTATIC: {
			descriptor_altered = "("+descriptor+")V";
			descriptor_altered = reverseDescriptor(descriptor_altered);
		}break;
		case GETFIELD: {
			// The field classname holds owner.field, so only the owner part before the dot is used
			// as the popped object's type.
			int pos = classname.indexOf(".");
			descriptor_altered = "(L"+classname.substring(0, pos)+";)"+descriptor;
		}break;
		case PUTFIELD: {
			int pos = classname.indexOf(".");
			descriptor_altered = "("+descriptor+"L"+classname.substring(0, pos)+";)V";
		}break;
		case INVOKEVIRTUAL: {
			descriptor_altered = descriptor;
			int indx = descriptor_altered.indexOf(")");
			if(indx == -1)
				throw new MsgException(
					"Unable to prepare the invokevirtual descriptor "+descriptor_altered
					+"\nFailed to find ')' character");
			
			// Reversing keeps the string length the same, so indx still points at ')' and the
			// receiver type is inserted after the reversed arguments, deepest on the stack.
			descriptor_altered = reverseDescriptor(descriptor_altered);
			if(classname.startsWith("["))
				descriptor_altered = descriptor_altered.substring(0, indx) + classname + //warning - may need to do inspector descriptorTypeToStr() type of analysis here
					descriptor_altered.substring(indx);
			else 
				descriptor_altered = descriptor_altered.substring(0, indx) + "L" + classname + ";" + //warning - may need to do inspector descriptorTypeToStr() type of analysis here
					descriptor_altered.substring(indx);
		}break;
		case INVOKESPECIAL: {
			descriptor_altered = descriptor;
			int indx = descriptor_altered.indexOf(")");
			if(indx == -1)
				throw new MsgException(
					"Unable to prepare the invokespecial descriptor "+descriptor_altered
					+"\nFailed to find ')' character");
			String reversedDescriptor = reverseDescriptor(descriptor_altered);
			descriptor_altered = reversedDescriptor.substring(0, indx) + "L" + classname + ";" + //warning - may need to worry about L
				reversedDescriptor.substring(indx);
		}break;
		case INVOKESTATIC: {
			descriptor_altered = descriptor;
			descriptor_altered = reverseDescriptor(descriptor_altered);
		}break;
		case INVOKEINTERFACE: {
			descriptor_altered = descriptor;
			int indx = descriptor_altered.indexOf(")");
			if(indx == -1)
				throw new MsgException(
					"Unable to prepare the invokeinterface descriptor "+descriptor_altered
					+"\nFailed to find ')' character");
			
			// This rebuild gives back the same argument list; indx is taken again after reversal
			// before the receiver type is inserted.
			descriptor_altered = 
				"("+descriptor_altered.substring(1, indx)+")"+descriptor_altered.substring(indx+1);
			descriptor_altered = reverseDescriptor(descriptor_altered);
			indx = descriptor_altered.indexOf(")");
			descriptor_altered = descriptor_altered.substring(0, indx) + "L" + classname + ";" + //warning - may need to do inspector descriptorTypeToStr() type of analysis here
				descriptor_altered.substring(indx);
		}break;
		case MULTIANEWARRAY: {
			descriptor_altered = "(";
			int indx = Integer.parseInt(descriptor);//need to make sure descriptor is an int
			for(int pos=0; pos<indx; pos++){
				descriptor_altered += "I";
			}
			descriptor_altered += ")"+classname;
		}break;
		}		
		return descriptor_altered;
	}
	
	/**
	 * Reverses the order of the parameter types and keeps everything from ')' onward. For example,
	 * (I[Ljava/lang/String;J)V becomes (J[Ljava/lang/String;I)V. An object type missing its ';'
	 * throws MsgException.
	 */
	public static String reverseDescriptor(String descriptor) throws MsgException {
		int parenIndx = descriptor.indexOf(")");
		if (parenIndx == -1)
			throw new MsgException("Descriptor:" + descriptor + " is missing an expected ')'");
		String types = descriptor.substring(1, parenIndx);
		ArrayList<String> list = new ArrayList<String>();
		char[] chars = types.toCharArray();
		for(int i=0; i<chars.length; i++){
			char ch = chars[i];
			if(ch == '['){
				int startIndx = i;
				while (i < chars.length && chars[i] == '['){
					i++;
				}

				if(i < chars.length && chars[i] == 'L'){
					while (i < chars.length && chars[i] != ';'){
						i++;
					}
					if(i >= chars.length)
						throw new MsgException("Desriptor " + descriptor + " contains an L that is not terminated by ';'");
				}
				String str = types.substring(startIndx, i + 1);
				list.add(str);
			}
			else if(ch == 'L'){
				int startIndx = i;
				while (i < chars.length && chars[i] != ';'){
					i++;
				}
				if(i >= chars.length)
					throw new MsgException("Desriptor " + descriptor + " contains an L that is not terminated by ';'");
					String str = types.substring(startIndx, i + 1);
					list.add(str);
			}
			else {
				list.add(Character.toString(ch));
			}
		}

		StringBuffer buf = new StringBuffer();
		buf.append("(");
		// Appending the tokens from last to first produces the reversed parameter order.
		for(int j=list.size()-1; j>=0; j--){
			buf.append(list.get(j));
		}
		buf.append(descriptor.substring(parenIndx));
		return buf.toString();
	}
	
	/**
	 * Prints each instruction that has a jumpToLabel together with its target's opcode, with a
	 * header before the first one and a blank line after the list only when something was printed.
	 * Every listed branch must already have jumpToTarget set.
	 */
	protected static void printListOfBranchInstructions(AsmOutput asmOut, Vector<AsmLine> asmLinesOfMethod){
		boolean firstTime = true;
		//debugging list printout
		for(AsmLine asmline : asmLinesOfMethod){
			if(asmline.jumpToLabel != null){//is a branch instruction if jumpToLabel is not null
				if(firstTime && asmline.jumpToLabel != null){
					firstTime = false;
					asmOut.println("List of branch instructions - simplified labels");
				}
				AsmLine jumpToAsmline = asmline.jumpToTarget;
				String lineNumStr = asmline.lineNumber == -1 ? null : Integer.toString(asmline.lineNumber);
				asmOut.println("  "+asmline.getOpcodeName() + (lineNumStr == null ? "" : "(Line:"+lineNumStr+")") + 
					" branches to "+asmline.jumpToLabel + " " + jumpToAsmline.getOpcodeName());
			}
		}
		if(firstTime == false)asmOut.println();
	}
	
	/**
	 * Prints instLabel and each entry of other_instLabels to standard output; other_instLabels
	 * must be non-null.
	 */
	void debug_print_all_labels(){//for debugging
		System.out.println("instLabel:" + instLabel);
		for(int i=0; i<other_instLabels.size(); i++){
			System.out.println("other_instLabels["+i+"]" + other_instLabels.elementAt(i));
		}
	}
}//end of class AsmLine
