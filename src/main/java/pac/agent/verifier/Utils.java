/*
 * Helpers for JVM type descriptors and ASM instructions: stepping through a method descriptor's
 * parameters, naming a single field type and printing one instruction as text. The methods share
 * no state.
 */
package pac.agent.verifier;

import java.util.List;

import pac.org.objectweb.asm.tree.AbstractInsnNode;
import pac.org.objectweb.asm.util.Textifier;
import pac.org.objectweb.asm.util.TraceMethodVisitor;

public class Utils {
	/**
	 * Returns where the parameter after the one at index starts, or -1 if that spot is ')'. Index
	 * 0 is the '(' so it gives 1. For (I[Ljava/lang/String;)V, 1 gives 2, and 2 skips the brackets
	 * and class name to ';' then meets ')' and gives -1.
	 */
	public  static int index_of_next_param(String desc, int index){
		if(index==0)
			index=1;
		else
			if(desc.charAt(index)=='[' || desc.charAt(index)=='L'){
				for(;desc.charAt(index)=='[';index++); // gobble all the [
				if(desc.charAt(index)=='L'){
					for(;desc.charAt(index)!=';';index++); // gobble all until the L;, then index=; index++ below
				}
				// Steps past the ';' or past a primitive array's element letter.
				index++;
			}
			else{
				index++;
			}

		if(desc.charAt(index)==')')
			index=-1;
		return index;
	}
	
	static String descriptorTypeToStr(String descriptor) throws MsgException {
		int index;

		for(index=0;descriptor.charAt(index)=='['; index++); // gobble up all [ [[ [[[ etc.

		String brackets = descriptor.substring(0,index);
		
		String arrayObjType;
		switch(descriptor.charAt(index)){
		case 'B'://byte
			arrayObjType=brackets+"byte";
			break;
		case 'C'://char
			arrayObjType=brackets+"char";
			break;
		case 'D'://double-word
			arrayObjType=brackets+"double-word1";
			break;
		case 'F'://float
			arrayObjType=brackets+"float";
			break;
		case 'I'://integer
			arrayObjType=brackets+"int";
			break;
		case 'J'://longword
			arrayObjType=brackets+"long-word1";
			break;
		case 'L'://object
			arrayObjType=removeObjTypeFromDescriptor(descriptor);
			// Leaves index on the ';' so the length check below passes only when ';' ends the
			// descriptor.
			for(;descriptor.charAt(index)!=';'; index++);
			break;
		case 'S'://short
			arrayObjType=brackets+"short";
			break;
		case 'Z'://boolean
			arrayObjType=brackets+"bool";
			break;
		default:
			throw new MsgException("Unknown symbol:"+descriptor.charAt(index));
		}
		if(index < descriptor.length()-1)
			throw new MsgException("descriptor:"+descriptor+" contains more than a single type");
		return arrayObjType;
	}

	/**
	 * Drops the L and ';' of the first class name, keeping the text before it, so
	 * [Ljava/lang/String; becomes [java/lang/String.
	 */
	private static String removeObjTypeFromDescriptor(String descriptor) throws MsgException {
		String alteredDescriptor;
		int i;
		for(i=0; i < descriptor.length() && descriptor.charAt(i) != 'L'; i++);
		int L_index=-1;
		int semicolon_index=-1;
		if(i<descriptor.length()){
			if(descriptor.charAt(i) == 'L'){
				L_index=i;
				for(; i < descriptor.length() && descriptor.charAt(i) != ';'; i++);
				if(!(i<descriptor.length())){
					throw new MsgException("descriptor contains an object description not terminated with semi-colon:"+descriptor);
				}
				semicolon_index=i;
				alteredDescriptor = descriptor.substring(0,L_index);
				alteredDescriptor += descriptor.substring(L_index+1, semicolon_index);
				alteredDescriptor += semicolon_index < descriptor.length()-1 ? descriptor.substring(semicolon_index, descriptor.length()): "";			
			}
			else{
				alteredDescriptor  = descriptor;
			}
		}
		else{
			alteredDescriptor  = descriptor;
		}
		
		return alteredDescriptor;
	}

	/**
	 * Joins the trimmed text pieces that ASM's Textifier prints for the instruction.
	 */
	static String instruction_to_string(AbstractInsnNode inst)
	{
		Textifier tf = new Textifier();
		TraceMethodVisitor tmv = new TraceMethodVisitor(tf);
		inst.accept(tmv);
		List<Object> l = tf.getText();
		String out="";
		for(int ii=0; ii<l.size(); ii++){
			Object o=l.get(ii);
			out+=o.toString().trim();
		}
		return out;
	}
}
