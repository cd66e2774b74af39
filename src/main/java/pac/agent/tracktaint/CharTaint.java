/*
 * Instruments the char-level data flow of method bodies with calls into a trust-metadata runtime,
 * so that a char copied into a string builder or char array keeps the marks of where it came from.
 * A table of source patterns and a table of destination patterns are matched against each
 * instruction's AsmLine. At a destination, every value that may be on top of the stack is traced
 * back to the line that pushed it. Each matching source is rewritten to compute a Marks object and
 * store it in a local slot, and code inserted before the destination passes that slot to
 * markRegion. A table from char locals to Marks slots, and a set of lines already rewritten, are
 * shared across one method's walk.
 */
package pac.agent.tracktaint;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import pac.agent.verifier.AsmLine;
import pac.agent.verifier.TypeElem;
import pac.org.objectweb.asm.Opcodes;
import pac.org.objectweb.asm.tree.AbstractInsnNode;
import pac.org.objectweb.asm.tree.InsnList;
import pac.org.objectweb.asm.tree.InsnNode;
import pac.org.objectweb.asm.tree.LabelNode;
import pac.org.objectweb.asm.tree.LocalVariableNode;
import pac.org.objectweb.asm.tree.MethodInsnNode;
import pac.org.objectweb.asm.tree.MethodNode;
import pac.org.objectweb.asm.tree.VarInsnNode;

public class CharTaint {
	private final List<MethodNode> methods;
	/**
	 * Parallel AsmLine lists, one per method, giving the stack state per real instruction;
	 * getAlteredByteCode_tree pairs them with instructions by position.
	 */
	private final Hashtable<MethodNode, Vector<AsmLine>> asmLinesByMethod;
	/**
	 * When not null, only methods with exactly this name are rewritten; null rewrites every method
	 * in the list.
	 */
	private final String debug_methodName;
	
	/**
	 * The pattern tables are filled here, so they are ready before getAlteredByteCode_tree reads
	 * them.
	 */
	CharTaint(List<MethodNode> methodNodes,
			Hashtable<MethodNode, Vector<AsmLine>> asmLinesByMethod,
			String debug_methodName) {
		this.methods = methodNodes;
		this.asmLinesByMethod = asmLinesByMethod;
		this.debug_methodName = debug_methodName;
		
		init_charSources();
		init_charDests();
	}
	
	/**
	 * SRC kinds are dispatched by getchartaintFromSrc_addbyteCode and DST kinds by
	 * putCharTaintInDst_addbyteCode; each method ignores the other group.
	 */
	private enum CHAR_INSTR_TYPE {
		CHAR_SRC_CONST_CHAR, // e.g. const 'j'
        CHAR_SRC_CHAR_AT_0, // e.g. Character.charValue()
        CHAR_SRC_CHAR_AT_INDEX, // e.g. String.charAt(x)
        CHAR_SRC_CHAR_AT_INDEX_2, // e.g. Character.codePointAt(char[], index, limit)
        CHAR_SRC_PASS_TAINT_THRU,
        CHAR_DST_INSERT_CHAR, // e.g. StrBuilder.insert(0, 'h')
        CHAR_DST_APPEND_CHAR, // e.g. StrBuilder.append('h')
        CHAR_DST_PASS_TAINT_THRU
    }
	
	/**
	 * One pattern matched against an AsmLine: opcode must be equal, and each string field goes
	 * through equals_withNulls, so null matches only a null value and "*" matches anything.
	 */
	private class CharInstruction {
		int opcode;
		String invoked_class;
		String invoked_method;
		String desc; // descriptor
		CHAR_INSTR_TYPE which_setup;

		private CharInstruction(int opcode1, String invoked_class1,
				String invoked_method1, String desc1, CHAR_INSTR_TYPE which_setup) {
			opcode = opcode1;
			invoked_class = invoked_class1;
			invoked_method = invoked_method1;
			desc = desc1;
			this.which_setup = which_setup;
		}
	}
	
	/**
	 * Both tables are searched in insertion order and the first match wins, so a later entry with
	 * the same opcode, owner, name and descriptor would never be chosen.
	 */
	private final Vector<CharInstruction> charSources = new Vector<CharInstruction>();
	private final Vector<CharInstruction> charDests = new Vector<CharInstruction>();
	
	private void init_charSources(){
		charSources.add(new CharInstruction(Opcodes.INVOKEVIRTUAL, "java/lang/String", "charAt", "(I)C",
				CHAR_INSTR_TYPE.CHAR_SRC_CHAR_AT_INDEX));
		charSources.add(new CharInstruction(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "charAt", "(I)C",
				CHAR_INSTR_TYPE.CHAR_SRC_CHAR_AT_INDEX));
		charSources.add(new CharInstruction(Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "charAt", "(I)C",
				CHAR_INSTR_TYPE.CHAR_SRC_CHAR_AT_INDEX));
		// Constant pushes carry no owner or method name, and "*" lets them match whatever
		// descriptor the AsmLine reports.
		charSources.add(new CharInstruction(Opcodes.BIPUSH, null, null, "*", CHAR_INSTR_TYPE.CHAR_SRC_CONST_CHAR));
		charSources.add(new CharInstruction(Opcodes.SIPUSH, null, null, "*", CHAR_INSTR_TYPE.CHAR_SRC_CONST_CHAR));
		// CALOAD has the stack shape [array, index], the same as charAt's [object, index], so the
		// charAt setup serves it.
		charSources.add(new CharInstruction(Opcodes.CALOAD, null, null, null, CHAR_INSTR_TYPE.CHAR_SRC_CHAR_AT_INDEX));
		charSources.add(new CharInstruction(Opcodes.INVOKESTATIC, "java/lang/Character", "codePointAt", "([CI)I",
				CHAR_INSTR_TYPE.CHAR_SRC_CHAR_AT_INDEX));
		charSources.add(new CharInstruction(Opcodes.INVOKESTATIC, "java/lang/Character", "codePointAt", "(Ljava/lang/CharSequence;I)I",
				CHAR_INSTR_TYPE.CHAR_SRC_CHAR_AT_INDEX));
		// The three-argument forms have a limit on top of the index, so they need the
		// CHAR_SRC_CHAR_AT_INDEX_2 setup that digs the array and index out from under it.
		charSources.add(new CharInstruction(Opcodes.INVOKESTATIC, "java/lang/Character", "codePointAt", "([CII)I",
				CHAR_INSTR_TYPE.CHAR_SRC_CHAR_AT_INDEX_2));
		charSources.add(new CharInstruction(Opcodes.INVOKESTATIC, "java/lang/Character", "codePointBefore", "([CI)I",
				CHAR_INSTR_TYPE.CHAR_SRC_CHAR_AT_INDEX));
		charSources.add(new CharInstruction(Opcodes.INVOKESTATIC, "java/lang/Character", "codePointBefore", "(Ljava/lang/CharSequence;I)I",
				CHAR_INSTR_TYPE.CHAR_SRC_CHAR_AT_INDEX));
		charSources.add(new CharInstruction(Opcodes.INVOKESTATIC, "java/lang/Character", "codePointBefore", "([CII)I",
				CHAR_INSTR_TYPE.CHAR_SRC_CHAR_AT_INDEX_2));
		charSources.add(new CharInstruction(Opcodes.INVOKEVIRTUAL, "java/lang/Character", "charValue", "()C",
				CHAR_INSTR_TYPE.CHAR_SRC_CHAR_AT_0));
		
		// Small int constants are treated as constant chars as well, as chars such as zero are
		// pushed with these opcodes.
		charSources.add(new CharInstruction(Opcodes.ICONST_0, null, null, "*", CHAR_INSTR_TYPE.CHAR_SRC_CONST_CHAR));
		charSources.add(new CharInstruction(Opcodes.ICONST_1, null, null, "*", CHAR_INSTR_TYPE.CHAR_SRC_CONST_CHAR));
		charSources.add(new CharInstruction(Opcodes.ICONST_2, null, null, "*", CHAR_INSTR_TYPE.CHAR_SRC_CONST_CHAR));
		charSources.add(new CharInstruction(Opcodes.ICONST_3, null, null, "*", CHAR_INSTR_TYPE.CHAR_SRC_CONST_CHAR));
		
		// reverseBytes also appears among the destinations; since getAlteredByteCode_tree checks
		// destinations first, a reverseBytes line reaches this entry only as the pusher of a later
		// destination's operand.
		charSources.add(new CharInstruction(Opcodes.INVOKESTATIC, "java/lang/Character",
				"reverseBytes", "(C)C", CHAR_INSTR_TYPE.CHAR_SRC_PASS_TAINT_THRU));
	}
	
	private void init_charDests(){
		charDests.add(new CharInstruction(
				Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(C)Ljava/lang/StringBuilder;",
				CHAR_INSTR_TYPE.CHAR_DST_APPEND_CHAR));
		// The int overload is matched too, and handled just like append(char), since the stack
		// shape [builder, value] is the same.
		charDests.add(new CharInstruction(
				Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "append", "(I)Ljava/lang/StringBuilder;",
				CHAR_INSTR_TYPE.CHAR_DST_APPEND_CHAR));
		charDests.add(new CharInstruction(
				Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "insert", "(IC)Ljava/lang/StringBuilder;",
				CHAR_INSTR_TYPE.CHAR_DST_INSERT_CHAR));
		charDests.add(new CharInstruction(
				Opcodes.INVOKEVIRTUAL, "java/lang/StringBuilder", "insert", "(II)Ljava/lang/StringBuilder;",
				CHAR_INSTR_TYPE.CHAR_DST_INSERT_CHAR));
		// CASTORE has the stack [array, index, char], the same shape as insert(int, char), so the
		// array is marked at the stored index.
		charDests.add(new CharInstruction(
				Opcodes.CASTORE, null, null, null, CHAR_INSTR_TYPE.CHAR_DST_INSERT_CHAR));
		
		charDests.add(new CharInstruction(
				Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(C)Ljava/lang/StringBuffer;",
				CHAR_INSTR_TYPE.CHAR_DST_APPEND_CHAR));
		charDests.add(new CharInstruction(
				Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "append", "(I)Ljava/lang/StringBuffer;",
				CHAR_INSTR_TYPE.CHAR_DST_APPEND_CHAR));
		charDests.add(new CharInstruction(
				Opcodes.INVOKEVIRTUAL, "java/lang/StringBuffer", "insert", "(IC)Ljava/lang/StringBuffer;",
				CHAR_INSTR_TYPE.CHAR_DST_INSERT_CHAR));
		
		charDests.add(new CharInstruction(Opcodes.INVOKESTATIC, "java/lang/Character", "reverseBytes", "(C)C",
				CHAR_INSTR_TYPE.CHAR_DST_PASS_TAINT_THRU));
	}
	
	/**
	 * Matches a pattern string (str1) against a value (str2). The "*" check comes after the
	 * null-pattern checks but before the null-value check, so "*" matches a null value too.
	 * Example: a BIPUSH pattern with "*" matches a line whose descriptor is null.
	 */
	private boolean equals_withNulls(String str1, String str2){
		boolean equal;
		if(str1 == null && str2 == null){
			equal = true;
		} else if(str1 == null && str2 != null){
			equal = false;
		} else if( str1.equals("*") ){
			equal = true;
		} else if( str1 != null && str2 == null){
			equal = false;
		} else {
			equal = str1.equals(str2);
		}
		return equal;
	}
	
	/**
	 * Linear search that stops at the first pattern matching opcode, class, method and descriptor;
	 * returns null when no source pattern fits.
	 */
	private CharInstruction srcCharInstruction_fromAsmline(AsmLine asmline){
		CharInstruction charSrcItem = null;
		
		for(int i=0;charSrcItem==null && i<charSources.size();i++){
			CharInstruction charInstruc_i = charSources.elementAt(i);
			if( (charInstruc_i.opcode == asmline.getOpcode() ) &&
					equals_withNulls(charInstruc_i.invoked_class, asmline.getClassName()) &&
				equals_withNulls(charInstruc_i.invoked_method, asmline.getMethodName()) &&
				equals_withNulls(charInstruc_i.desc, asmline.getDescriptor())){
				 
				charSrcItem = charInstruc_i;
			}
		}
		return(charSrcItem);
	}
	
	/**
	 * Returns the Marks slot the source now writes to, or -1 when nothing was set up. A
	 * metadataIndex other than -1 makes the setup store into that existing slot rather than
	 * allocate one; destination kinds fall through with -1.
	 */
	private int getchartaintFromSrc_addbyteCode(CharInstruction charSrcItem,
			MethodNode mn, Vector<AsmLine> methodAsmLines, AsmLine srcAsmLine,
			LabelNode firstLabel, LabelNode lastLabel, int metadataIndex, Hashtable<Integer,Integer> mapLocvarIndexToMetaIndex){
		
		int resultantMetadataIndex = -1;
		if(charSrcItem != null){
			switch(charSrcItem.which_setup){
				case CHAR_SRC_CHAR_AT_0:
					resultantMetadataIndex = setupFor_charAt_0(mn, methodAsmLines, srcAsmLine, firstLabel, lastLabel,
							metadataIndex);
					break;
				case CHAR_SRC_CHAR_AT_INDEX:
					resultantMetadataIndex = setupFor_charAt(mn, methodAsmLines, srcAsmLine, firstLabel, lastLabel,
							metadataIndex);
					break;
				case CHAR_SRC_CHAR_AT_INDEX_2:
					resultantMetadataIndex = setupFor_charAt_2(mn, methodAsmLines, srcAsmLine, firstLabel, lastLabel,
							metadataIndex);
					break;
				case CHAR_SRC_CONST_CHAR:
					resultantMetadataIndex = setupFor_bipush(mn, srcAsmLine, firstLabel, lastLabel, metadataIndex);
					break;
				case CHAR_SRC_PASS_TAINT_THRU:
					resultantMetadataIndex = setupSrc_forPassThru(mn, methodAsmLines, srcAsmLine,
							firstLabel, lastLabel, metadataIndex, mapLocvarIndexToMetaIndex);
					break;
				case CHAR_DST_APPEND_CHAR:
					break;
				case CHAR_DST_INSERT_CHAR:
					break;
				case CHAR_DST_PASS_TAINT_THRU:
					break;
			}
		}
		
		return(resultantMetadataIndex);
	}
	
	/**
	 * Same first-match search as for sources, run over the destination table.
	 */
	private CharInstruction dstCharInstruction_fromAsmline(AsmLine asmline){
		CharInstruction charDstItem = null;
		
		for(int i=0;charDstItem==null && i<charDests.size();i++){
			CharInstruction charInstruc_i = charDests.elementAt(i);
			if( (charInstruc_i.opcode == asmline.getOpcode() ) &&
					equals_withNulls(charInstruc_i.invoked_class, asmline.getClassName()) &&
				equals_withNulls(charInstruc_i.invoked_method, asmline.getMethodName()) &&
				equals_withNulls(charInstruc_i.desc, asmline.getDescriptor())){
				 
				charDstItem = charInstruc_i;
			}
		}
		return(charDstItem);
	}
	
	private boolean isCharDest_instruction( AsmLine asmline){
		return(dstCharInstruction_fromAsmline(asmline) != null);
	}
	
	/**
	 * All code inserted here goes immediately before the destination node, so it runs on the stack
	 * as it is just before the destination instruction and must leave that stack unchanged.
	 */
	private void putCharTaintInDst_addbyteCode(MethodNode mn, Vector<AsmLine> methodAsmLines,
			AbstractInsnNode then_dstNode, AsmLine dstAsmLine, int metadataIndex){
		
		CharInstruction charDstItem = dstCharInstruction_fromAsmline(dstAsmLine);
		if(charDstItem != null){
			switch(charDstItem.which_setup){
			case CHAR_DST_APPEND_CHAR:
				// The owner class of the matched call is passed on, so length() is invoked on
				// StringBuilder or StringBuffer to match the receiver.
				setupFor_charTaintAppend(charDstItem.invoked_class, mn, methodAsmLines, then_dstNode, dstAsmLine, metadataIndex);
				break;
			case CHAR_DST_INSERT_CHAR:
				setupFor_charTaintInsert(mn, methodAsmLines, then_dstNode, dstAsmLine, metadataIndex);
				break;
			case CHAR_DST_PASS_TAINT_THRU:
				setupDst_forPassThru(mn, methodAsmLines, then_dstNode, dstAsmLine, metadataIndex);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Raises maxStack to the depth recorded at that line plus the extra slots the inserted code
	 * needs, and never lowers it. Example: depth 3 with stackAddition 2 and maxStack 4 gives
	 * maxStack 5; with maxStack 6 nothing changes.
	 */
	private void adjustStackSize(MethodNode mn, AsmLine asmLine, int stackAddition){
		int newStackSize = asmLine.stackSet.size() + stackAddition;
		if(newStackSize > mn.maxStack){
			mn.maxStack = asmLine.stackSet.size() + stackAddition;
		}
	}
	
	/**
	 * For charValue the stack holds [Character]. DUP, ICONST_0 and getMarks(obj, 0) yield
	 * [Character, marks], and ASTORE leaves [Character] again, with a peak of +2. Each node is
	 * inserted after the previous one, so they run in the order they are built.
	 */
	private int setupFor_charAt_0(MethodNode mn, Vector<AsmLine> asmLines,
			AsmLine srcAsmLine, LabelNode lnBefore, LabelNode lnAfter, int metadataIndex) {
		InsnNode dupNode = new InsnNode(Opcodes.DUP);
		mn.instructions.insertBefore(srcAsmLine.abstractNode, dupNode);
		InsnNode iconst_0Node = new InsnNode(Opcodes.ICONST_0);
		mn.instructions.insert(dupNode, iconst_0Node);
		
		MethodInsnNode miGetMarks = new MethodInsnNode(Opcodes.INVOKESTATIC, "pac/util/TrustMetadata",
				"getMarks", "(Ljava/lang/Object;I)Lpac/util/Marks;");
		mn.instructions.insert(iconst_0Node, miGetMarks);
		
		// A new Marks local takes the next free slot, mn.maxLocals, scoped to the method's outer
		// labels, and maxLocals is bumped so a later allocation gets a fresh slot; a caller that
		// passes a slot makes this source share it.
		if(metadataIndex == -1){
			// create a local variable to hold the metadata:
			String varName = "marks";
			String varDesc = "Lpac/util/Marks;";
			LocalVariableNode lvn = new LocalVariableNode(varName, varDesc, null,
					lnBefore, lnAfter, mn.maxLocals);
			metadataIndex  = lvn.index;
			mn.localVariables.add(lvn);
			mn.maxLocals++;
		}
		
		VarInsnNode viStore = new VarInsnNode(Opcodes.ASTORE, metadataIndex);
		mn.instructions.insert(miGetMarks, viStore);
		
		adjustStackSize(mn, srcAsmLine, 2);
		return(metadataIndex);
	}
	
	private int setupFor_charAt(MethodNode mn, Vector<AsmLine> asmLines,
			AsmLine srcAsmLine, LabelNode lnBefore, LabelNode lnAfter, int metadataIndex) {
		// DUP2 copies [obj, index], so getMarks(obj, index) reads the same position the original
		// call will read; codePointBefore reads index - 1. ASTORE then leaves the stack as it was,
		// with a peak of +2 (+3 with the index - 1).
		InsnNode dupNode = new InsnNode(Opcodes.DUP2);
		mn.instructions.insertBefore(srcAsmLine.abstractNode, dupNode);
		MethodInsnNode miGetMarks = new MethodInsnNode(Opcodes.INVOKESTATIC, "pac/util/TrustMetadata",
				"getMarks", "(Ljava/lang/Object;I)Lpac/util/Marks;");
		mn.instructions.insert(dupNode, miGetMarks);
		// Inserting IADD and then ICONST_M1 right after DUP2 puts them in the order ICONST_M1,
		// IADD, ahead of getMarks, which was inserted first.
		boolean before = "codePointBefore".equals(srcAsmLine.getMethodName());
		if(before){
			mn.instructions.insert(dupNode, new InsnNode(Opcodes.IADD));
			mn.instructions.insert(dupNode, new InsnNode(Opcodes.ICONST_M1));
		}
		
		if(metadataIndex == -1){
			// create a local variable to hold the metadata:
			String varName = "marks";
			String varDesc = "Lpac/util/Marks;";
			LocalVariableNode lvn = new LocalVariableNode(varName, varDesc, null,
					lnBefore, lnAfter, mn.maxLocals);
			metadataIndex  = lvn.index;
			mn.localVariables.add(lvn);
			mn.maxLocals++;
		}
		
		VarInsnNode viStore = new VarInsnNode(Opcodes.ASTORE, metadataIndex);
		mn.instructions.insert(miGetMarks, viStore);
		adjustStackSize(mn, srcAsmLine, before ? 3 : 2);
		return(metadataIndex);
	}
	
	/**
	 * Handles the three-argument codePointAt and codePointBefore, whose char array lies two places
	 * below the top of the stack.
	 */
	private int setupFor_charAt_2(MethodNode mn, Vector<AsmLine> asmLines,
			AsmLine srcAsmLine, LabelNode lnBefore, LabelNode lnAfter, int metadataIndex) {
		// Stack before the call is [arr, idx, limit]. DUP2 and POP give [arr,idx,limit,idx], ALOAD
		// arr gives [...,idx,arr], and DUP_X1 with POP gives [...,arr,idx], with idx - 1 for
		// codePointBefore. getMarks then leaves the Marks object, which ASTORE removes. The peak is
		// +3.
		InsnNode dupNode = new InsnNode(Opcodes.DUP2);
		mn.instructions.insertBefore(srcAsmLine.abstractNode, dupNode);
		InsnNode popNode = new InsnNode(Opcodes.POP);
		mn.instructions.insert(dupNode, popNode);
		
		// The array is pushed again from the local slot the stack state records as its last
		// source, so this setup relies on that element having a recorded local slot.
		TypeElem stackElem2 = srcAsmLine.getMergedStackElemAt(2);
		
		// store char[] in record metadata:
		VarInsnNode viLoad_char2 = new VarInsnNode(Opcodes.ALOAD, stackElem2.lastLocVarIndex);
		mn.instructions.insert(popNode, viLoad_char2);
		InsnNode dupX1Node = new InsnNode(Opcodes.DUP_X1);
		mn.instructions.insert(viLoad_char2, dupX1Node);
		InsnNode popNode2 = new InsnNode(Opcodes.POP); // pop the array off the top
		mn.instructions.insert(dupX1Node, popNode2);
		MethodInsnNode miGetMarks = new MethodInsnNode(Opcodes.INVOKESTATIC, "pac/util/TrustMetadata",
				"getMarks", "(Ljava/lang/Object;I)Lpac/util/Marks;");
		mn.instructions.insert(popNode2, miGetMarks);
		if("codePointBefore".equals(srcAsmLine.getMethodName())){
			mn.instructions.insert(popNode2, new InsnNode(Opcodes.IADD));
			mn.instructions.insert(popNode2, new InsnNode(Opcodes.ICONST_M1));
		}
		
		if(metadataIndex == -1){
			// create a local variable to hold the metadata:
			String varName = "marks";
			String varDesc = "Lpac/util/Marks;";
			LocalVariableNode lvn = new LocalVariableNode(varName, varDesc, null,
					lnBefore, lnAfter, mn.maxLocals);
			metadataIndex  = lvn.index;
			mn.localVariables.add(lvn);
			mn.maxLocals++;
		}
		
		VarInsnNode viStore = new VarInsnNode(Opcodes.ASTORE, metadataIndex);
		mn.instructions.insert(miGetMarks, viStore);
		adjustStackSize(mn, srcAsmLine, 3);
		return(metadataIndex);
	}
	
	/**
	 * Returns the line just before srcAsmLine. When srcAsmLine is first in the list, or indexOf
	 * does not find it, index 0 is used.
	 */
	private AsmLine getPrecedingAsmline(Vector<AsmLine> asmLines,
			AsmLine srcAsmLine){
		int srcAsmLine_index = asmLines.indexOf(srcAsmLine);
		int prev_index = srcAsmLine_index > 0 ? srcAsmLine_index-1 : 0;
		AsmLine prevAsmLine = asmLines.elementAt(prev_index);
		return(prevAsmLine);
	}
	
	/**
	 * Unlike the other source setups, the new code goes after the constant, so the constant stays
	 * on the stack beneath it. createConstCharMarks() pushes a Marks object and ASTORE removes it
	 * at once.
	 */
	private int setupFor_bipush(MethodNode mn, AsmLine srcAsmLine,
			LabelNode lnBefore, LabelNode lnAfter,
			int metadataIndex){

		AbstractInsnNode curNode = srcAsmLine.abstractNode;
		
		MethodInsnNode miCreateMetadata = new MethodInsnNode(Opcodes.INVOKESTATIC, "pac/util/TrustMetadata",
				"createConstCharMarks",
				"()Lpac/util/Marks;");
		mn.instructions.insert(curNode, miCreateMetadata);
		
		if(metadataIndex == -1){
			// create a local variable to hold the metadata:
			String varName = "marks";
			String varDesc = "Lpac/util/Marks;";
			LocalVariableNode lvn = new LocalVariableNode(varName, varDesc, null,
					lnBefore, lnAfter, mn.maxLocals);
			metadataIndex  = lvn.index;
			mn.localVariables.add(lvn);
			mn.maxLocals++;
		}
		
		VarInsnNode viStore = new VarInsnNode(Opcodes.ASTORE, metadataIndex);
		mn.instructions.insert(miCreateMetadata, viStore);
		adjustStackSize(mn, srcAsmLine, 1);
		return(metadataIndex);
	}
	
	/**
	 * Finds the local slot whose value the preceding line loads, for an ILOAD or one of the short
	 * iload_0 to iload_3 forms; any other preceding line, or none, gives -1.
	 */
	private int getPrevAsmline_iloadLocVar(Vector<AsmLine> asmLines,
			AsmLine srcAsmLine){
		int srcAsmLine_index = asmLines.indexOf(srcAsmLine);
		AsmLine prevAsmline =  srcAsmLine_index > 0 ? asmLines.elementAt(srcAsmLine_index-1) : null;
		
		int locVar_index = -1;
		if(prevAsmline == null){
			locVar_index = -1;
		} else {
			switch(prevAsmline.getOpcode()){
				case Opcodes.ILOAD:
					locVar_index = prevAsmline.varInstructionIndex;
					break;
				case 26: // iload_0
					locVar_index = 0;
					break;
				case 27: // iload_1
					locVar_index = 1;
					break;
				case 28: // iload_2
					locVar_index = 2;
					break;
				case 29: // iload_3
					locVar_index = 3;
					break;
				default:
					locVar_index = -1;
			}
		}
		return(locVar_index);
	}
	
	/**
	 * Mirror of getPrevAsmline_iloadLocVar for the following line, reading the slot written by
	 * ISTORE or istore_0 to istore_3, or -1.
	 */
	private int getNextAsmline_istoreLocVar(Vector<AsmLine> asmLines,
			AsmLine srcAsmLine){
		int srcAsmLine_index = asmLines.indexOf(srcAsmLine);
		AsmLine nextAsmline = srcAsmLine_index < asmLines.size()-1 ? asmLines.elementAt(srcAsmLine_index+1) : null;
		
		int locVar_index = -1;
		if(nextAsmline == null){
			locVar_index = -1;
		} else {
			switch(nextAsmline.getOpcode()){
				case Opcodes.ISTORE:
					locVar_index = nextAsmline.varInstructionIndex;
					break;
				case 59: // istore_0
					locVar_index = 0;
					break;
				case 60: // istore_1
					locVar_index = 1;
					break;
				case 61: // istore_2
					locVar_index = 2;
					break;
				case 62: // istore_3
					locVar_index = 3;
					break;
				default:
					locVar_index = -1;
			}
		}
		return(locVar_index);
	}
	
	/**
	 * Only the shape "iload x; call; istore y" is handled; any other shape gives -1 and nothing is
	 * inserted. Example: iload 4, reverseBytes, istore 4 with no given slot returns the slot
	 * mapped for local 4.
	 */
	private int setupSrc_forPassThru(MethodNode mn, Vector<AsmLine> asmLines,
			AsmLine srcAsmLine, LabelNode lnBefore, LabelNode lnAfter,
			int metadataIndex, Hashtable<Integer,Integer> matchLocvarToMetadataIndex){
		
		int addedMetadataIndex = -1;
		
		// The slot the result is stored into is checked first; the loaded slot is only looked up
		// when the result goes straight into a local.
		int locVarIndex_passthru_in = getNextAsmline_istoreLocVar(asmLines, srcAsmLine);
		if(locVarIndex_passthru_in != -1){
			int locVarIndex_passthru_out = getPrevAsmline_iloadLocVar(asmLines, srcAsmLine);
			if(locVarIndex_passthru_out != -1){
				if(locVarIndex_passthru_out == locVarIndex_passthru_in){
					// we're not putting this char on stack, we're putting it directly
					// in its local var.  If metadata not specified, grab the index
					// associated with the local var.  If metadata specified, keep what
					// we've got.
					if(metadataIndex == -1){
						if(matchLocvarToMetadataIndex.containsKey(locVarIndex_passthru_out)){
							addedMetadataIndex = matchLocvarToMetadataIndex.get(locVarIndex_passthru_out);
						}
					} else {
						addedMetadataIndex = metadataIndex;
					}
				} else if(matchLocvarToMetadataIndex.containsKey(locVarIndex_passthru_out)){
					// A loaded slot with Marks has its reference copied into a new variable, and
					// the copy is inserted before the call. One without Marks (a parameter, say)
					// gives -1.
					int metadataOfReferencedStringBuilder = matchLocvarToMetadataIndex.get(locVarIndex_passthru_out);
					
					// since different identities, copy metadata from one local var to another
					VarInsnNode viLoadMetadata = new VarInsnNode(Opcodes.ALOAD, metadataOfReferencedStringBuilder);
					// Only the Marks reference is copied, by ALOAD and ASTORE, so both locals then
					// refer to the same Marks object.
					mn.instructions.insertBefore(srcAsmLine.abstractNode, viLoadMetadata);
					
					// create a new metadata place to hold this info
					String varName = "marks";
					String varDesc = "Lpac/util/Marks;";
					LocalVariableNode lvn = new LocalVariableNode(varName, varDesc, null,
							lnBefore, lnAfter, mn.maxLocals);
					int destMetadataIndex  = lvn.index;
					mn.localVariables.add(lvn);
					mn.maxLocals++;
					
					// store metadata from source:
					VarInsnNode viStoreMetadata = new VarInsnNode(Opcodes.ASTORE, destMetadataIndex);
					mn.instructions.insert(viLoadMetadata, viStoreMetadata);
					
					addedMetadataIndex = destMetadataIndex;
				}
			}
			
		}
		
		return(addedMetadataIndex);
	}
	
	/**
	 * Stack on entry is [builder, value]. DUP2 and POP give [builder, value, builder], DUP and
	 * length() give [..., builder, len], ALOAD marks with DUP_X1 and POP give [..., builder,
	 * marks, len], and markRegion consumes them, leaving [builder, value]. The char is marked at
	 * the builder's current length, the index it is about to occupy: a builder holding "ab" is
	 * marked at 2.
	 */
	private void setupFor_charTaintAppend(String type, MethodNode mn, Vector<AsmLine> asmLines,
			AbstractInsnNode then_append_dstNode, AsmLine charDstItem, int metadataIndex) {
		InsnNode dup2Node = new InsnNode(Opcodes.DUP2);
		mn.instructions.insertBefore(then_append_dstNode, dup2Node);
		
		InsnNode popNode = new InsnNode(Opcodes.POP);
		mn.instructions.insert(dup2Node, popNode);
		
		// duplicate the builder to read its current length
		InsnNode insert_DUP = new InsnNode(Opcodes.DUP);
		// insertBefore the destination lands after the POP already placed there, so this DUP
		// follows the DUP2 and POP.
		mn.instructions.insertBefore(then_append_dstNode, insert_DUP);
		
		MethodInsnNode miObjSize = new MethodInsnNode(Opcodes.INVOKEVIRTUAL, type,
				"length", "()I");
		mn.instructions.insert(insert_DUP, miObjSize);
		
		VarInsnNode viLoadMetadata = new VarInsnNode(Opcodes.ALOAD, metadataIndex);
		mn.instructions.insert(miObjSize, viLoadMetadata);
		
		InsnNode dupX1Node = new InsnNode(Opcodes.DUP_X1);
		mn.instructions.insert(viLoadMetadata, dupX1Node);
		
		InsnNode pop2_2 = new InsnNode(Opcodes.POP);
		mn.instructions.insert(dupX1Node, pop2_2);
		
		MethodInsnNode miMarkStringBuilder = new MethodInsnNode(Opcodes.INVOKESTATIC, "pac/util/TrustMetadata",
				 "markRegion", "(Ljava/lang/Object;Lpac/util/Marks;I)V");
		mn.instructions.insert(pop2_2, miMarkStringBuilder);
		
		// Peak is +4: after DUP_X1 the stack holds four slots above [builder, value].
		adjustStackSize(mn, charDstItem, 4);
	}
	
	/**
	 * Stack on entry is [target, offset, char], for insert(int, char) or CASTORE; the target is
	 * marked at the offset.
	 */
	private void setupFor_charTaintInsert(MethodNode mn, Vector<AsmLine> asmLines,
			AbstractInsnNode then_insert_dstNode, AsmLine charDstItem, int metadataIndex) {
		// The target sits two places below the top; when no local slot is recorded for it, it
		// cannot be reloaded and the stack is shuffled in place instead.
		TypeElem stackElem2 = charDstItem.getMergedStackElemAt(2);
		if(stackElem2.lastLocVarIndex == -1){
			// b is in no local: DUP_X2, POP → [c,b,off], DUP2 → [c,b,off,b,off], ALOAD marks, SWAP
			// → [c,b,off,b,marks,off], markRegion → [c,b,off], DUP2_X1, POP2 → [b,off,c].
			InsnList seq = new InsnList();
			seq.add(new InsnNode(Opcodes.DUP_X2));
			seq.add(new InsnNode(Opcodes.POP));
			seq.add(new InsnNode(Opcodes.DUP2));
			seq.add(new VarInsnNode(Opcodes.ALOAD, metadataIndex));
			seq.add(new InsnNode(Opcodes.SWAP));
			seq.add(new MethodInsnNode(Opcodes.INVOKESTATIC, "pac/util/TrustMetadata",
					 "markRegion", "(Ljava/lang/Object;Lpac/util/Marks;I)V"));
			seq.add(new InsnNode(Opcodes.DUP2_X1));
			seq.add(new InsnNode(Opcodes.POP2));
			mn.instructions.insertBefore(then_insert_dstNode, seq);
			adjustStackSize(mn, charDstItem, 3);
			return;
		}
		// DUP2 and POP copy the offset, ALOAD marks with DUP_X1 and POP order it as [marks,
		// offset], then the target is reloaded and DUP_X2 with POP put it below both.
		// markRegion(target, marks, offset) then leaves [target, offset, char]. The peak is +4,
		// after DUP_X2.
		InsnNode insert_DUP = new InsnNode(Opcodes.DUP2);
		mn.instructions.insertBefore(then_insert_dstNode, insert_DUP);
		InsnNode insert_POP = new InsnNode(Opcodes.POP);
		mn.instructions.insert(insert_DUP, insert_POP);
		
		VarInsnNode viLoadMetadata = new VarInsnNode(Opcodes.ALOAD, metadataIndex);
		mn.instructions.insert(insert_POP, viLoadMetadata);
		
		InsnNode dupX1Node = new InsnNode(Opcodes.DUP_X1);
		mn.instructions.insert(viLoadMetadata, dupX1Node);
		
		InsnNode pop1 = new InsnNode(Opcodes.POP);
		mn.instructions.insert(dupX1Node, pop1);
		
		// store StringBuilder in record metadata:
		VarInsnNode viLoad = new VarInsnNode(Opcodes.ALOAD, stackElem2.lastLocVarIndex);
		mn.instructions.insert(pop1, viLoad);
		
		InsnNode dup_x2 = new InsnNode(Opcodes.DUP_X2);
		mn.instructions.insert(viLoad, dup_x2);
		
		InsnNode pop2 = new InsnNode(Opcodes.POP);
		mn.instructions.insert(dup_x2, pop2);
		
		MethodInsnNode miMarkStringBuilder = new MethodInsnNode(Opcodes.INVOKESTATIC, "pac/util/TrustMetadata",
				 "markRegion", "(Ljava/lang/Object;Lpac/util/Marks;I)V");
		mn.instructions.insert(pop2, miMarkStringBuilder);
		
		adjustStackSize(mn, charDstItem, 4);
	}
	
	/**
	 * Destination matching wins over source matching, so a reverseBytes call is a destination here
	 * with nothing inserted; its Marks are handled from the source side instead.
	 */
	private void setupDst_forPassThru(MethodNode mn, Vector<AsmLine> asmLines,
			AbstractInsnNode then_dstNode, AsmLine charDstItem, int metadataIndex) {
		// nothing to be done!
	}
	
	/**
	 * Rewrites each chosen method in place, adding instructions, locals, local variable entries
	 * and possibly labels, and raising maxStack and maxLocals.
	 */
	public void getAlteredByteCode_tree(){
		for(MethodNode mn : methods){
			
    		String methodName = mn.name;
    		if(this.debug_methodName != null && !(this.debug_methodName.equals(methodName))){
    			continue; // this method not the desired method
    		}
    		
    		Vector<AsmLine> asmLines = asmLinesByMethod.get(mn);
    		// A method with no AsmLines, such as one not analysed, is left untouched.
    		if(asmLines != null){
	    		int lineIndex = 0;
	    		
	    		AbstractInsnNode beginNode = mn.instructions.getFirst();
	    		AbstractInsnNode currentNode = beginNode;
	    		
	    		LabelNode lnBefore = null;
	    		LabelNode lnAfter = null;
	    		
	    		// The Marks locals are scoped from the first label to the last one.
	    		AbstractInsnNode tmpNodeForFindingAfter = mn.instructions.getLast();
	    		// Searches backwards from the last node for the last LabelNode. A method with no
	    		// label gets one at each end, to scope the Marks variables.
	    		while(lnAfter == null && tmpNodeForFindingAfter != null){
	    			if(tmpNodeForFindingAfter instanceof LabelNode){
	    				lnAfter = (LabelNode)tmpNodeForFindingAfter;
	    			}
	    			tmpNodeForFindingAfter = tmpNodeForFindingAfter.getPrevious();
	    		}
	    		if(lnAfter == null){
	    			lnBefore = new LabelNode();
	    			// Both labels have opcode -1, so they do not shift the pairing of instructions
	    			// with AsmLines; lnBefore is now set, so the walk does not replace it.
	    			mn.instructions.insert(lnBefore);
	    			lnAfter = new LabelNode();
	    			mn.instructions.add(lnAfter);
	    		}
	    		
	    		// Maps a char local slot to the Marks slot for the value it holds, so a later read
	    		// of that local, or a store into it, reuses the same Marks.
	    		Hashtable<Integer,Integer> localVarIndexToMetadataIndex = new Hashtable<Integer,Integer>();
	    		// Source lines already rewritten; a source that feeds several destinations is
	    		// rewritten only once.
	    		HashSet<AsmLine> alreadyPassedLine = new HashSet<AsmLine>();
	    		while(currentNode != null){
	    			
	    			// The next node is taken before any insertion, so nodes added after the
	    			// current one (as setupFor_bipush does) are never visited; they have no
	    			// AsmLine and would throw off lineIndex.
	    			AbstractInsnNode nextNode = currentNode.getNext();
	        		
	        		// Unless labels were just added, the first label met in the walk opens the
	        		// scope of every Marks local.
	        		if(lnBefore == null && currentNode instanceof LabelNode){
	        			lnBefore = (LabelNode)currentNode;
	        		}
	        		
	        		int opcode = currentNode.getOpcode();
	        		
	        		if(opcode == -1){
	        			// do nothing, these are labels and line numbers
	        		} else {
	        			// lineIndex counts only real instructions, so asmLines must list exactly
	        			// the method's instructions in order.
	        			AsmLine asmline_cur = asmLines.elementAt(lineIndex);
	        			if(isCharDest_instruction(asmline_cur)){
	        				
	        				// The merged stack top lists every value that may be the destination's
	        				// char on any control path, each with the line that pushed it.
	        				Vector<TypeElem> mergedStack0 = 
	        						asmline_cur.getMergedStackSetAt(0);
	        				boolean metadataFound = false;
	        				int metadataIndex = -1;
	        				// Every source feeding this destination shares one Marks slot: the
	        				// first creates it and later ones receive its index. Example: in c ?
	        				// s.charAt(i) : 'x', charAt gets a new slot such as 5 and the constant
	        				// then stores into slot 5 as well.
	        				for(TypeElem typeElemI : mergedStack0){
	        					AsmLine whoPushedI = typeElemI.getWhoPushed();
	        					if(whoPushedI != null){
	        						if(alreadyPassedLine.contains(whoPushedI)){
	        							// then this line already processed,
	        							// but we still need to add an instruction
	        							// to put charTaint at put-point (including
	        							// at start for StringBuilders).
	        							
	        							metadataFound = true;
	        							if(metadataIndex == -1){
	        								// A pusher already rewritten is not touched again; its
	        								// slot is looked up through the local its value last
	        								// came from.
	        								metadataIndex = localVarIndexToMetadataIndex.get(typeElemI.lastLocVarIndex);
	        							}
	        						} else {
	            						CharInstruction charSrcItem = srcCharInstruction_fromAsmline(whoPushedI);
		        						// A pass-through source with no Marks to pass gives -1 and is
		        						// left alone.
		        						int srcMetadataIndex = charSrcItem == null ? -1 :
		        								getchartaintFromSrc_addbyteCode(charSrcItem,
		        				        			mn,asmLines,whoPushedI,lnBefore, lnAfter, metadataIndex,
		        				        			localVarIndexToMetadataIndex);
		        						if(srcMetadataIndex != -1){
		        							metadataFound = true;
		        							alreadyPassedLine.add(whoPushedI);
		        							metadataIndex = srcMetadataIndex;
		        							
		    	        					// remember which metadata belongs to the pushed local var,
		    	        					// so later reads of that var reuse it:
		    	        					if(typeElemI.lastLocVarIndex != -1){
		    	        						localVarIndexToMetadataIndex.put(typeElemI.lastLocVarIndex, metadataIndex);
		    	        					}
		        						}
	        						}
	        					}
	        				}

	        				// A destination with no traceable source gets no marking code at all.
	        				if(metadataFound){
	        					
	        					// the related instructions are inserted
	        					// BEFORE this instruction.
	        					putCharTaintInDst_addbyteCode(mn,asmLines,currentNode,asmline_cur,metadataIndex);
	        					
	        				}
	        			} else { // is not a dst instruction.
	        				
	        				// A source outside any destination's operands is only rewritten when
	        				// its result is stored straight into a local that already has a Marks
	        				// slot; it then updates that slot. Example: c = s.charAt(i) in a loop,
	        				// with local 3 mapped to slot 7, makes each iteration refresh slot 7.
	        				CharInstruction charSrcItem = srcCharInstruction_fromAsmline(asmline_cur);
	        				if(charSrcItem != null){

	        					if(alreadyPassedLine.contains(asmline_cur)){
	        						// then just assume that this has already been processed
	        					} else {
	        						// find if stored in closest local var:
	        						int locVarIndex_after = getNextAsmline_istoreLocVar(asmLines, asmline_cur);
	        						if(locVarIndex_after != -1){
	        							if(localVarIndexToMetadataIndex.containsKey(locVarIndex_after)){
	        								// then this value can be used (and later stored...it has already
	        								// been processed!
	        								alreadyPassedLine.add(asmline_cur);
	        								int metadataIndex = localVarIndexToMetadataIndex.get(locVarIndex_after);
	        								getchartaintFromSrc_addbyteCode(charSrcItem,
	    				        				mn, asmLines, asmline_cur, lnBefore, lnAfter,
	        									metadataIndex, localVarIndexToMetadataIndex);
	        								
	        							}
	        						}
	        					}
	        					
	        					// else it has not immediately been stored, so you really can't
	        					// estimate what to declare the result to be, except based on
	        					// its use in the stored object, and this can have a VERY wide
	        					// range
	        				}
	        				
	        			}
	        			// Incremented only for real instructions, after both branches, keeping the
	        			// walk and asmLines in step.
	        			lineIndex++;
	        		}
	        		
	        		currentNode = nextNode;
	        		
				}
    		}
		}
	}

}
