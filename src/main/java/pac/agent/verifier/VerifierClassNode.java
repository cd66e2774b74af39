package pac.agent.verifier;

import static pac.org.objectweb.asm.Opcodes.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import pac.org.objectweb.asm.ClassReader;
import pac.org.objectweb.asm.ClassVisitor;
import pac.org.objectweb.asm.ClassWriter;
import pac.org.objectweb.asm.Label;
import pac.org.objectweb.asm.Type;
import pac.org.objectweb.asm.tree.AbstractInsnNode;
import pac.org.objectweb.asm.tree.ClassNode;
import pac.org.objectweb.asm.tree.InsnList;
import pac.org.objectweb.asm.tree.JumpInsnNode;
import pac.org.objectweb.asm.tree.LabelNode;
import pac.org.objectweb.asm.tree.LdcInsnNode;
import pac.org.objectweb.asm.tree.LineNumberNode;
import pac.org.objectweb.asm.tree.MethodNode;
import pac.org.objectweb.asm.tree.TryCatchBlockNode;
import pac.org.objectweb.asm.tree.VarInsnNode;

/**
 * The ASM ClassVisitor that traverses and verifies the file.
 */
public final class VerifierClassNode extends ClassNode {

	/** Record the success of each ASM visitor visiting a class file. */
	private boolean SUCCESS;
	/**
	 * Set to true by visitEnd before each method; it decides whether the good or bad count is
	 * raised.
	 */
	private boolean SUCCESS_this_method;

	/** Buffers most output this is verifier/disassembly output */
	private StringBuffer allMethodMsgs;

	/** Name of method being debugged - or null when not used. */
	private final String debug_methodName;

	/** Name of label being debugged - or null when not used. */
	private final String debug_labelName;

	/** Which visitation to the label is being debugged. */
	private final int debug_traversalNum;

	/** How many methods were successfully verified. */
	private int good_methods_count = 0;

	/** How many methods were not verified. */
	private int bad_methods_count = 0;

	/** When debugging provide level of output verbosity. */
	private int debugLevel;

	private final ClassVisitor visitor;

	/** Lets users know where the output was directed. */
	private int output_where;

	/** Name of the class being visited. */
	private String classname;

	/** A single object tracks all of the traversals for all methods in all classes. */
	public static Visitations visitations;

	/** Tracks AsmLines associated with each method. */
	private final Hashtable<MethodNode, Vector<AsmLine>> asmLinesByMethod;

	private final ClassWriter classWriter;

	/** Provides an extra field that can be used by instrumentation/manipulation tools. */
	private int mark;

	/* ************************************************************************************ *
	 * ************************************************************************************ *
	 * The constructor and preliminary methods.
	 * ************************************************************************************ *
	 * ************************************************************************************
	 */

	/**
	 * Begin verifying with the given output settings.
	 * 
	 * @param bytes
	 *            is the byte code of a Java byte code file.
	 * @param debug_output_level
	 *            is how much output to display when debugging
	 * @param output_where
	 *            is where to send output
	 * @return The verifying class node.
	 */
	public static VerifierClassNode verify(byte[] bytes, int debug_output_level, int output_where) {
		return verify(bytes, null, null, -1, debug_output_level, output_where);
	}

	public void set_mark(int m) {
		mark = m;
	}

	public int get_mark() {
		return mark;
	}

	/** Begin verifying with the default output settings. */
	public static VerifierClassNode verify(byte[] bytes) {
		// SHOW_TRAVERSAL_ON_ERR turns on the detailed traversal output when jump-target stacks
		// differ; output goes to the buffer.
		return verify(bytes, null, null, -1, AsmOutput.SHOW_TRAVERSAL_ON_ERR, AsmOutput.OUTPUT_TO_BUFFER);
	}

	/** Begin verifying with a fresh visitations object. */
	public static VerifierClassNode verifyNoVisitations(byte[] bytes) {
		// The extra bit NO_VISITATIONS makes the constructor replace the shared visitations.
		VerifierClassNode retval = verify(bytes, null, null, -1, AsmOutput.NO_VISITATIONS | AsmOutput.SHOW_TRAVERSAL_ON_ERR,
				AsmOutput.OUTPUT_TO_BUFFER);
		return retval;
	}

	/**
	 * Verify a single class.
	 * 
	 * @param bytes
	 *            is the byte code of the class file to verify
	 * @param methodName
	 *            is the name of the method that a developer wants to debug
	 * @param label
	 *            is the label of an instruction within the methodName that the developer wants to debug
	 * @param traversalNum
	 *            is the traversal to debug (starts counting at 0).
	 * @param debug_output_level
	 *            is how much output to display when debugging
	 * @param output_where
	 *            is where to send output
	 * @return The verifying class node.
	 */
	public static VerifierClassNode verify(byte[] bytes, String methodName, String label, int traversalNum,
			int debug_output_level, int output_where) {
		ClassReader classReader = new ClassReader(bytes);
		ClassVisitor visitor = new VerifierClassNode(null, methodName, label, traversalNum, debug_output_level,
				output_where);
		// accept drives visitEnd, so the node returned has already been verified.
		classReader.accept(visitor, 0);
		return (VerifierClassNode) visitor;
	}

	/*************************************************************************************
	 *
	 *            Creates a verifier for the named class.
	 /*************************************************************************************/
	public VerifierClassNode(String nameOfClass) {
		super(ASM5);
		classname = nameOfClass;
		debug_methodName = null;
		debug_labelName = null;
		debug_traversalNum = -1;
		debugLevel = 0x0000;
		visitor = null;
		output_where = AsmOutput.OUTPUT_TO_BUFFER;
		asmLinesByMethod = new Hashtable<MethodNode, Vector<AsmLine>>();
		classWriter = null;
		if (output_where == AsmOutput.OUTPUT_TO_BUFFER) {
			allMethodMsgs = new StringBuffer();
		}
		//
		// May be a new visitations object if in debug mode (debugLevel) else
		// only possibly create a new visitations if there is no visitations object.
		// A static visitations can carry over from class to class.
		//
		if ((debugLevel & AsmOutput.NO_VISITATIONS) > 0) {
			// When debugging create a fresh visitations
			visitations = new Visitations();
		} else if (visitations == null) {
			visitations = new Visitations();
		}
		Opcodes.initPopValues();
	}

	/** Creates a verifier with the given debug and output settings. */
	private VerifierClassNode(ClassVisitor visitor, String debug_methodName, String debug_labelName, int debug_traversalNum,
			int debug_output_level, int output_where) {
		super(ASM5);
		this.debug_methodName = debug_methodName;
		this.debug_labelName = debug_labelName;
		this.debug_traversalNum = debug_traversalNum;
		this.debugLevel = debug_output_level;
		this.visitor = visitor;
		this.output_where = output_where;
		asmLinesByMethod = new Hashtable<MethodNode, Vector<AsmLine>>();
		classWriter = new ClassWriter(0);
		if (output_where == AsmOutput.OUTPUT_TO_BUFFER) {
			allMethodMsgs = new StringBuffer();
		}
		// TURN_OFF_CLASS_RELATIONS clears a static flag, so every later verifier in the run also skips class
		// relations.
		if ((debug_output_level & AsmOutput.TURN_OFF_CLASS_RELATIONS) > 0) {
			VerifierClassNode.turn_off_class_relations();
		}
		//
		// May be a new visitations object if in debug mode (debugLevel) else
		// only possibly create a new visitations if there is no visitations object.
		// A static visitations can carry over from class to class.
		//
		if ((debugLevel & AsmOutput.NO_VISITATIONS) > 0) {
			// When debugging create a fresh visitations
			visitations = new Visitations();
		} else if (visitations == null) {
			visitations = new Visitations();
		}
		Opcodes.initPopValues();
	}

	/**
	 * Useful in test cases.
	 * 
	 * @param verify_debug_level
	 *            is a value that has a one where the code is to output some
	 *            information when doing the disassembly
	 */
	public void set_verify_debug_level(final int verify_debug_level) {
		this.debugLevel = verify_debug_level;
	}

	/**
	 * Useful in test cases.
	 * 
	 * @param output_where
	 *            specifies where the disassembled output appears (even with a random walk)
	 */
	public void set_output_where(int output_where) {
		this.output_where = output_where;
	}

	/*************************************************************************************
	 *
	 *                      Given an index of a local variable 
	 *                      create the set of TypeElem's for it.
	 * @param varIndex
	 *            is the index of the local variable
	 * @param type
	 *            is the basic type of the variable
	 * @param desc
	 *            is only used when string represents a class
	 /************************************************************************************/
	private TypeElem createLocVarTypeElem(int varIndex, int type, String desc) {
		TypeElem elem = new TypeElem(type, desc);
		// A parameter's pusher is a placeholder with opcode 1000 plus the slot, outside the 0-255
		// JVM opcode range, and line -2. It cannot be mistaken for a real instruction.
		AsmLine asmline = new AsmLine(null, 1000 + varIndex, null, null, null, null,
				-1, -1);
		asmline.setLineNumber(-2);
		elem.setWhoPushed(asmline);
		return elem;
	}

	/*************************************************************************************
	 *                    initialize the content of local variable values 
	 /************************************************************************************/
	private LocalVars initLocalVars(MethodNode methodNode) throws MsgException {
		try {
			LocalVars localVars = new LocalVars();
			// Slots follow JVM numbering: for instance methods, this is in slot 0; long and double
			// take two slots. Example: a static method with desc (IJLjava/lang/String;)V gets int
			// in 0, long in 1-2 and String in 3. An instance method shifts each by one.
			int varIndex = 0;
			boolean isStatic = (methodNode.access & ACC_STATIC) > 0;
			// The first local variable is "this" for non-static methods
			if (!isStatic) {
				localVars.set(null, varIndex, createLocVarTypeElem(varIndex, PopClass.OBJ_REF, classname));
				varIndex++;
			}
			// Add the next N words based on the parameters of the method
			Type[] types = Type.getArgumentTypes(methodNode.desc);
			for (Type t : types) {
				String argDesc = t.toString();
				char ch = argDesc.charAt(0);
				if (ch == 'Z') { // boolean
					localVars.set(null, varIndex, createLocVarTypeElem(varIndex, PopClass.BOOL, null));
					varIndex++;
				} else if (ch == 'B') { // byte
					localVars.set(null, varIndex, createLocVarTypeElem(varIndex, PopClass.BYTE, null));
					varIndex++;
				} else if (ch == 'C') { // char
					localVars.set(null, varIndex, createLocVarTypeElem(varIndex, PopClass.CHAR, null));
					varIndex++;
				} else if (ch == 'S') { // short
					localVars.set(null, varIndex, createLocVarTypeElem(varIndex, PopClass.SHORT, null));
					varIndex++;
				} else if (ch == 'I') { // int
					localVars.set(null, varIndex, createLocVarTypeElem(varIndex, PopClass.INT, null));
					varIndex++;
				} else if (ch == 'F') { // float
					localVars.set(null, varIndex, createLocVarTypeElem(varIndex, PopClass.FLOAT, null));
					varIndex++;
				} else if (ch == 'J') { // long
					localVars.set(null, varIndex, createLocVarTypeElem(varIndex, PopClass.LONG_WORD_1, null),
							new TypeElem(PopClass.LONG_WORD_2, null));
					varIndex += 2;
				} else if (ch == 'D') { // double
					localVars.set(null, varIndex, createLocVarTypeElem(varIndex, PopClass.DOUBLE_WORD_1, null),
							new TypeElem(PopClass.DOUBLE_WORD_2, null));
					varIndex += 2;
				} else if (ch == 'L') { // object
					// The class name is the text between L and ';'. Example: Ljava/lang/String;
					// gives java/lang/String.
					localVars.set(null, varIndex, createLocVarTypeElem(varIndex, PopClass.OBJ_REF, argDesc.substring(1,
							argDesc.indexOf(";"))));
					varIndex++;
				} else if (ch == '[') { // array
					String arrayObjType = Utils.descriptorTypeToStr((argDesc.substring(1)));
					localVars.set(null, varIndex, createLocVarTypeElem(varIndex, PopClass.ARRAY_REF, arrayObjType));
					varIndex++;
				} else {
					throw new MsgException("In descriptor: " + argDesc + " descriptor character: " + ch
							+ " is an unknown type.");
				}
			}
			return localVars;
		} catch (MsgException ex) {
			throw new MsgException("In MyClassNode.initLocalVars unable to determine the initial local variables for method:"
					+ methodNode.name + "\n" + ex.getMessage());
		}
	}

	/*************************************************************************************
	 *                 Verify the contents of a single method.
	 * @param methodNode is a representation of the method 
	 *        within a class that is to be traversed and verified
	 /************************************************************************************/
	public void verify_methodnode(MethodNode methodNode) {
		Vector<AsmLine> asmLinesOfMethod = new Vector<AsmLine>();
		String methodName = methodNode.name;
		AsmOutput asmOut = new AsmOutput(classname, superName, methodName, methodNode.desc, output_where, debugLevel);
		Vector<String> other_labels = null;
		int offset = 0;
		int index = 0;
		Label label = null;
		LabelNode labelnode = null;
		InsnList list = methodNode.instructions;
		Hashtable<LabelNode, Integer> hashedLines = new Hashtable<LabelNode, Integer>();

		/**
		 * Traverse the entire method collecting AsmLine's for each "real" Java instruction encountered. An AsmLine
		 * may represent more than one label (ex. if statement with nothing after it).
		 */
		for (int i = 0; i < list.size(); i++) { /* Iterate through the method, analyzing each instruction */
			// Labels and line numbers do not become AsmLines. Their labels are gathered and
			// attached to the next real instruction.
			AbstractInsnNode inst = list.get(i);
			int opcode = inst.getOpcode();
			int type = inst.getType();

			if (opcode != -1) { /* -1 marks a pseudo instruction such as a label or a line number */
				// offset counts every node, including labels and line numbers; index counts only
				// real instructions. Example: label, line number, iload gives the iload offset 2
				// and index 0.
				AsmLine asmLine = new AsmLine(asmOut, opcode, (label == null) ? null : label.toString(), other_labels,
						labelnode, inst, offset, index);
				index++;
				if (!asmLine.get_success()) {
					SUCCESS = false;
					SUCCESS_this_method = false;
				}

				// Labels are consumed by the instruction that follows them, so the next
				// instruction starts with none.
				label = null;
				labelnode = null;
				other_labels = null;

				if (type == AbstractInsnNode.JUMP_INSN) { /*
				 * For each jump instruction, get the jumpLabelNode corresponding to the
				 * jump instruction
				 */
					JumpInsnNode jump_from_this_node = (JumpInsnNode) inst;
					LabelNode label_to_this_node = jump_from_this_node.label;
					Label jumpTargetLabel = label_to_this_node.getLabel();

					String jumpLabel = jumpTargetLabel.toString();
					if (jumpLabel != null) { /* Record the jump target */
						asmLine.jumpToLabel = jumpLabel;
					}
				}

				if (type == AbstractInsnNode.LDC_INSN) { /* Keep track of ldc instructions */
					LdcInsnNode insnNode = (LdcInsnNode) inst;
					Object obj = insnNode.cst; /* Get the constant associated with the ldc instruction */
					// ASM reports ldc, ldc_w and ldc2_w all as LdcInsnNode. A Long or Double
					// constant is recorded as ldc2_w (20) and pushes two elements.
					if ((obj instanceof Long) || (obj instanceof Double)) {
						/* ASM reports every constant load as ldc, so long and double constants become ldc2_w here. */
						String str = Utils.instruction_to_string(inst);
						String[] tokens = str.split("\\s+");
						// The value is the second whitespace-separated token of the disassembled
						// instruction.
						String val = tokens[1];
						asmLine.setDescriptor(val);
						asmLine.changeOpcode(20); // ldc2_w

						TypeElem pops[] = new TypeElem[0];
						TypeElem pushes[] = new TypeElem[2];

						if (obj instanceof Long) {
							pushes[0] = new TypeElem(PopClass.LONG_WORD_2, null, val);
							pushes[1] = new TypeElem(PopClass.LONG_WORD_1, null, val);
						} else {
							pushes[0] = new TypeElem(PopClass.DOUBLE_WORD_2, null, val);
							pushes[1] = new TypeElem(PopClass.DOUBLE_WORD_1, null, val);
						}
						PopClass popClass = new PopClass(asmLine, "ldc2_w", pops, pushes);
						asmLine.setDynamicPopClass(popClass);
					} else if ((obj instanceof String) || (obj instanceof Float) || (obj instanceof Integer) || (obj instanceof Type)) {
						String str = Utils.instruction_to_string(inst);
						int quote_index = str.indexOf("\"");
						String val;
						if (quote_index == -1) {
							String[] tokens = str.split("\\s+");
							val = tokens[1];
						} else {
							// A String value is the text between the first and last double quote,
							// so quotes inside the string are kept.
							val = str.substring(quote_index + 1, str.lastIndexOf("\""));
						}
						asmLine.setDescriptor(val);
						TypeElem pops[] = new TypeElem[0];
						TypeElem pushes[] = new TypeElem[1];

						if (obj instanceof Integer) {
							pushes[0] = new TypeElem(PopClass.INT, null, val);
						} else if (obj instanceof Float) {
							pushes[0] = new TypeElem(PopClass.FLOAT, null, val);
						} else if (obj instanceof String) {
							pushes[0] = new TypeElem(PopClass.OBJ_REF, "java/lang/String", val);
						} else if (obj instanceof Type) {
							pushes[0] = new TypeElem(PopClass.OBJ_REF, "java/lang/Class", val);
						}

						String opcodeName;
						// Only ldc and ldc_w are expected for one-word constants; any other opcode
						// fails the method.
						if (opcode == LDC) {
							opcodeName = "ldc";
						} else if (opcode == 19) { // LDC_W wide version
							opcodeName = "ldc_w";
						} else {
							SUCCESS = false;
							SUCCESS_this_method = false;
							asmOut.println("ERROR in class:" + classname + " method:" + methodName + "\nUnknown ldc opcode: "
									+ opcode);
							opcodeName = "[UNKNOWN ldc OPCODE: " + opcode + "]";
						}
						PopClass popClass = new PopClass(asmLine, opcodeName, pops, pushes);
						asmLine.setDynamicPopClass(popClass);
					}
				}

				// Use the local variable for this instruction to get the correct popClass
				int localVarIndex = -1;
				if (type == AbstractInsnNode.VAR_INSN) {
					VarInsnNode varNode = (VarInsnNode) inst;
					localVarIndex = varNode.var;
				}
				if (localVarIndex != -1) {
					asmLine.varInstructionIndex = localVarIndex;
				}

				/** Save all instruction info related to this label into a vector for this method */
				asmLinesOfMethod.add(asmLine);

				if (!Opcodes.opcodeIsLegal(asmLine, opcode)) {
					SUCCESS = false;
					SUCCESS_this_method = false;
					asmOut.println("ERROR in class:" + classname + "  method:" + methodName + "\nInstruction: "
							+ asmLine.toString() + "\nOpcode: " + opcode + " is unknown.");
				}
			}

			if (type == AbstractInsnNode.LABEL) { /* If a label node, track its label */
				if (label == null) { /* If label variable is currently null, assign the first label encountered */
					label = ((LabelNode) inst).getLabel();
					labelnode = (LabelNode) inst;
				} else { /** Additional labels: save when creating an AsmLine object */
					String lbl = ((LabelNode) inst).getLabel().toString(); /* Keep track of all labels associated with the instruction */
					if (other_labels == null) { /*
					 * If other_labels is currently null, create a vector of strings to hold
					 * any potential extra labels
					 */
						other_labels = new Vector<String>();
					}
					if (!other_labels.contains(lbl)) { /*
					 * Make sure that the label we're adding is not already in
					 * other_labels
					 */
						other_labels.add(lbl);
					}
				}
			}
			if (type == AbstractInsnNode.LINE) { /* Keep track of line numbers */
				LabelNode lineStartLabel = ((LineNumberNode) inst).start;
				int lineNumber = ((LineNumberNode) inst).line;
				// Keyed by LabelNode identity; a null start label would fail here.
				hashedLines.put(lineStartLabel, lineNumber); /* This will complain if the line has a null label in it */
				String lbl = lineStartLabel.getLabel().toString();
				if (lbl != null) { /* Keep track of all labels associated with the instruction */
					if (other_labels == null) { /*
					 * If other_labels is currently null, create a vector of strings to hold
					 * any potential extra labels
					 */
						other_labels = new Vector<String>();
					}
					if (!other_labels.contains(lbl)) { /*
					 * Make sure that the label we're adding is not already in
					 * other_labels
					 */
						other_labels.add(lbl);
					}
				}
			}
			offset++;
		}
		// Line numbers carry forward. An instruction whose first label has no mapping takes the
		// last number seen, or 1 before any.
		int lineNumber = 1;

		/* For each instruction and its associated line number, add the line number to every instruction it associates with */
		for (AsmLine asmline : asmLinesOfMethod) {
			LabelNode labelNode = asmline.getLabelNode();
			if (labelNode != null) {
				// Only the instruction's first label is looked up, not its additional labels.
				Integer hashedLine = hashedLines.get(labelNode);
				if (hashedLine != null) {
					lineNumber = hashedLine.intValue();
				}
			}
			asmline.setLineNumber(lineNumber);
		}

		// Must run before markJumpToInstructions. After it, both sides compare in L_n form, and
		// jumps aimed at additional labels have been redirected before those labels are cleared.
		simplifyLabels(methodName, asmLinesOfMethod);

		/* Matches the branches to labels and prints them */
		markJumpToInstructions(asmOut, asmLinesOfMethod);
		if ((debugLevel & AsmOutput.SHOW_BRANCH_INSTRUCTIONS_SIMPLE_LABELS) > 0) {
			AsmLine.printListOfBranchInstructions(asmOut, asmLinesOfMethod);
		}
		if ((debugLevel & AsmOutput.SHOW_ALL_INSTRUCTIONS) != 0) {
			asmOut.println("\n--");
		}

		try {
			/* Call to verify the method and conduct complete coverage verification */
			verifyMethod(asmOut, methodNode, asmLinesOfMethod);
			// Both names are needed. The label is matched against the simplified L_n names, so it
			// must be given in that form.
			if (debug_methodName != null && debug_labelName != null && debug_methodName.equals(methodName)) {
				displayTraversal(asmOut, debug_labelName, debug_traversalNum, methodNode, asmLinesOfMethod);
			}

			/* If requested, do a random walk through the instructions */
			if (asmLinesOfMethod.size() > 0) {
				if ((debugLevel & AsmOutput.SHOW_RANDOM_WALK) != 0) {
					if (!randomWalkThruAsmLines(asmOut, asmLinesOfMethod, methodNode)) {
						SUCCESS = false;
						SUCCESS_this_method = false;
					}
				}
			}

			/* Perform stack-type checking inspection of jump target traversals */
			if (AsmOutput.DO_TYPE_CHECKING) {
				if (!inspectJumpTargetStacks(asmOut, methodNode, asmLinesOfMethod)) {
					SUCCESS = false;
					SUCCESS_this_method = false;
				}
			}

			if ((debugLevel & AsmOutput.SHOW_ALL_INSTRUCTIONS) > 0) {
				printAllAsmLines(asmOut, asmLinesOfMethod, methodName);
			}
			// Only reached when verification threw no MsgException, so a failed method is absent
			// from visitations and asmLinesByMethod.
			visitations.create_and_add_vm(this, methodNode, asmLinesOfMethod);
			if (AsmOutput.DO_TYPE_CHECKING && (debugLevel & AsmOutput.NO_VERIFICATION) == 0) {
				debug_checkMaxStackMaxLocals(methodNode.maxStack, methodNode.maxLocals, asmLinesOfMethod);
			}
			asmLinesByMethod.put(methodNode, asmLinesOfMethod);
		} catch (MsgException ex) { /* If a problem occurs when verifying the method, print an error message */
			SUCCESS = false;
			SUCCESS_this_method = false;
			String msg = ex.getMessage();
			if (msg != null && msg.length() > 0) {
				asmOut.println(msg);
			}
		}
		if (asmOut.alreadyPrintedHeaders()) { /*
		 * If true then print method border when headers have already been
		 * printed
		 */
			if ((debugLevel & AsmOutput.QUIET) == 0) {
				asmOut.println("\n######\n");
			}
		}
		if (AsmOutput.usingBufferedOutput()) {
			// allMethodMsgs exists only when output_where was OUTPUT_TO_BUFFER at construction.
			allMethodMsgs.append(asmOut.getErrBuf()); /*
			 * Accumulate the messages for a method. allMethodMsgs is an instance variable.
			 */
		}
		// Missing class relations fail the class but do not change the method counts.
		if (SUCCESS && ParentTree.are_classes_missing_from_class_relations()) {
			SUCCESS = false;
		}
		// The caller must set SUCCESS_this_method to true beforehand; visitEnd does so before each
		// method.
		if (SUCCESS_this_method) {
			good_methods_count++;
		} else {
			bad_methods_count++;
		}
	}

	/**
	 * After the last instruction of a file is visited, verify each method of the class.
	 */
	public void visitEnd() {
		// The ASM class name replaces any name given to the public constructor.
		classname = name; /* Set the name of the class at the end of verification. */
		// SUCCESS is class-wide; one failing method leaves it false for the rest of the class.
		SUCCESS = true;

		ParentTree.clear_class_missing_field();

		AsmOutput asmIO = null;

		try {
			if (AsmOutput.READ_CLASS_RELATION) {
				ParentTree.readClassRelationsFile();
			}

			/**
			 * When *only* generating a visitations object, this code creates a visitations object for all the methods in
			 * this class without covering their instructions.
			 */
			if ((debugLevel & AsmOutput.NO_VERIFICATION) > 0) {
				Vector<AsmLine> empty_asmline_list = new Vector<AsmLine>();
				for (MethodNode methodNode : methods) {
					visitations.create_and_add_vm(this, methodNode, empty_asmline_list);
				}
				return;
			}

		} catch (MsgException ex) {
			SUCCESS = false;
			// Output error message
			asmIO = new AsmOutput(classname, superName, "[INITIALIZING: NO METHOD YET]", "[INITIALIZING: NO DESCRIPTOR YET]",
					output_where, debugLevel);
			asmIO.println("ERROR initializing\n" + ex.getMessage());
			// accumulate the messages for a method
			if (AsmOutput.usingBufferedOutput()) {
				allMethodMsgs.append(asmIO.getErrBuf()); // This is an instance variable
			}
			return;
		}

		// Conduct a complete disassemble and branch coverage verification for each method
		for (MethodNode methodNode : methods) {
			// iterate through the methods analyzing each instruction for verification
			SUCCESS_this_method = true;
			String methodName = methodNode.name; /* Get the name of the method for the method number */

			/** If the user used the debug command line argument to select a single method then skip other methods. */
			if (debug_methodName == null || debug_methodName.equals(methodName)) {
				verify_methodnode(methodNode);
			}
		}
	}

	/** Return the description for all the parameters of a method. */
	public static String getMethodParameters(MethodNode methodnode) {
		// Example: (IJLjava/lang/String;)V gives IJLjava/lang/String;.
		StringBuffer buf = new StringBuffer();
		Type[] types = Type.getArgumentTypes(methodnode.desc);
		for (Type t : types) {
			buf.append(t.toString());
		}
		return buf.toString();
	}

	/**
	 * After verifying all traversals confirm that each AsmLine's stack and local vars clones do not exceed the maxStack or
	 * the maxLocals.
	 */
	private void debug_checkMaxStackMaxLocals(final int maxStack, final int maxLocals, Vector<AsmLine> asmlinesOfMethod) {
		AsmLine asmline = null;
		try {
			// Stops at the first failing line and prints to System.out rather than asmOut.
			for (int i = 0; i < asmlinesOfMethod.size(); i++) {
				asmline = asmlinesOfMethod.elementAt(i);
				asmline.checkMergedStackMaxOk(maxStack);
				asmline.checkMergedLocalsOk(maxLocals);
			}
		} catch (MsgException ex) {
			System.out.println("Error at asmline:" + asmline.toString() + "\n" + ex.getMessage());
		}
	}

	/**
	 * When debugging display the stack of the first traversalNum to a label of the current instruction
	 */
	private void displayTraversal(AsmOutput asmOut, String labelName, int traversalNum, MethodNode methodNode,
			Vector<AsmLine> asmLinesOfMethod) throws MsgException {
		boolean cont = true;
		LocalVars localVars = initLocalVars(methodNode);
		asmOut.println("Display in method:" + methodNode.name + " traversal:" + traversalNum
				+ " that passess through label:" + labelName);
		for (int i = 0; cont && i < asmLinesOfMethod.size(); i++) {
			AsmLine asmline = asmLinesOfMethod.elementAt(i);
			if (asmline.getLabelNode() != null) {
				// traversalNum counts from 0. The first instruction with that label and enough
				// recorded paths is shown.
				if (labelName.equals(asmline.instLabel) && traversalNum < asmline.getTraversalClonesSize()) {
					cont = false;
					showTraversal(asmOut, asmline.getTraversalClonesElementAt(traversalNum), localVars, null, true);
				}
			}
		}
		asmOut.println((cont) ? "Not found" : "End of display traversal: " + traversalNum + "  at label: " + labelName);
		asmOut.println();
	}

	/** If none of the visitors have complained then success will be true. */
	public boolean success() {
		return SUCCESS;
	}

	/**
	 * The number of methods successfully verified in the class.
	 */
	public int get_good_methods_count() {
		return good_methods_count;
	}

	/**
	 * The number of methods that failed verification for the class.
	 */
	public int get_bad_methods_count() {
		return bad_methods_count;
	}

	/**
	 * Returns the buffered messages of all methods, or an empty string when output is not buffered.
	 */
	public String getErrorMsg() {
		return (AsmOutput.usingBufferedOutput()) ? this.allMethodMsgs.toString() : "";
	}

	public Visitations getVisitations() {
		return visitations;
	}

	/*************************************************************************************
	 *                Print out two traversals to a single instruction 
	 * @param asmOut
	 *            is where to send output
	 * @param stackA
	 *            is the first traversal's stack
	 * @param stackB
	 *            is the second traversal's stack
	 /************************************************************************************/
	private void printTwoStackContents(AsmOutput asmOut, Vector<TypeElem> stackA, Vector<TypeElem> stackB) throws MsgException {
		String BLANKS = "                                             ";
		int INDENT = 12;
		asmOut.println("\nStack contents for two differing traversals to the given instruction");
		int indexA = stackA.size() - 1;
		int indexB = stackB.size() - 1;
		int indent;
		boolean cont = true;

		// Stacks print top first, one row per depth, until both are exhausted.
		while (cont) {
			asmOut.print("  ");
			if (indexA >= 0) {
				String typeA = stackA.elementAt(indexA).toString();
				asmOut.print(typeA);
				// Example: "int" is 3 wide, so 9 blanks follow; never fewer than 1.
				indent = INDENT - typeA.length();
				if (indent < 1) {
					indent = 1;
				}
			} else {
				indent = INDENT;
			}
			indexA--;

			if (indexB >= 0) {
				asmOut.print(BLANKS.substring(0, indent));
				String typeB = stackB.elementAt(indexB).toString();
				asmOut.print(typeB);
			}
			indexB--;
			cont = indexA >= 0 || indexB >= 0;
			asmOut.println();
		}
	}

	/*************************************************************************************
	 *                Print out two traversals to a single instruction 
	 *
	 * @param asmOut
	 *            is where to send output
	 * @param stackA
	 *            is the first traversal's stack
	 * @param stackB
	 *            is the second traversal's stack
	 * @param traversalA
	 *            is the stack of AsmLines executed in the first traversal
	 * @param traversalB
	 *            is the stack of AsmLines executed in the second traversal
	 /************************************************************************************/
	private void outputDifferingTraversals(AsmOutput asmOut, String msg, Vector<TypeElem> stackA, Vector<TypeElem> stackB,
			Vector<AsmLine> traversalA, Vector<AsmLine> traversalB, LocalVars localVars) throws MsgException {
		asmOut.println();
		asmOut.println(msg);
		printTwoStackContents(asmOut, stackA, stackB);
		int smallerSize = (traversalA.size() < traversalB.size()) ? traversalA.size() : traversalB.size();
		Stack stack = new Stack();
		boolean firstTime = true;
		int differingIndex = -1;
		for (int i = 0; differingIndex == -1 && i < smallerSize; i++) {
			// The shared prefix is found by instruction identity and replayed from an empty stack.
			if (traversalA.elementAt(i) == traversalB.elementAt(i)) {
				if (firstTime) {
					firstTime = false;
					asmOut.println("\nThe two traversals are identical for a while");
				}

				AsmLine asmline = traversalA.elementAt(i);
				PopClass popclass = asmline.getPopClass();
				stack.doPopPush(null, asmOut, popclass, asmline.getOpcode(), localVars, asmline.varInstructionIndex, debugLevel);
				asmline.printAsmLine();
				outputStackAndLocalVars(asmOut, stack, localVars);

			} else {
				differingIndex = i;
			}
		}
		asmOut.println("\nAt this point the two traversals differ");
		if (differingIndex == -1) {
			differingIndex = smallerSize;
		}

		LocalVars newLocalVars;
		if (differingIndex >= traversalB.size()) {
			asmOut.println("The second traversal ended at the above instruction.");
		}

		// Let the first traversal continue
		if (differingIndex < traversalA.size()) {
			try {
				newLocalVars = (LocalVars) localVars.clone();
			} catch (CloneNotSupportedException ex) {
				throw new MsgException("Unable to show the two different traversals\n" + ex.getMessage());
			}
			asmOut.println("The first traversal continues as shown below:");
			// The first traversal runs on copies, so the second can continue from the same point
			// on the original stack and local variables.
			Stack newStackA = new Stack(stack.get_typeElem_clone(), stack.get_asmline_clone());
			for (int j = differingIndex; j < traversalA.size(); j++) {
				AsmLine asmline = traversalA.elementAt(j);
				PopClass popclass = asmline.getPopClass();
				newStackA.doPopPush(null, asmOut, popclass, asmline.getOpcode(), newLocalVars, asmline.varInstructionIndex,
						debugLevel);
				asmline.printAsmLine();
				outputStackAndLocalVars(asmOut, newStackA, newLocalVars);
			}
		} else {
			asmOut.println("The first traversal ended at the above instruction.");
		}

		// Let the second traversal continue
		if (differingIndex < traversalB.size()) {
			asmOut.println("\nThe second traversal continues as shown below:");
			for (int k = differingIndex; k < traversalB.size(); k++) {
				AsmLine asmline = traversalB.elementAt(k);
				PopClass popclass = asmline.getPopClass();
				stack.doPopPush(null, asmOut, popclass, asmline.getOpcode(), localVars, asmline.varInstructionIndex, debugLevel);
				asmline.printAsmLine();
				outputStackAndLocalVars(asmOut, stack, localVars);
			}
		} else {
			asmOut.println("\nThe second traversal ended at the above instruction.");
		}
	}

	/*************************************************************************************
	 *                Verify the contents of the target of a jump.
	 *               The size of the stack at the target of
	 *               a jump must be the same irrespective
	 *               of the number of different paths that proceed
	 *               through the code and arrive at that target.
	 * @param asmOut
	 *            is where to send output
	 * @param methodNode
	 *            is a representation of the current method
	 * @param asmLinesOfMethod
	 *            is a list of AsmLine's for the current method
	 /************************************************************************************/
	private boolean inspectJumpTargetStacks(AsmOutput asmOut, MethodNode methodNode, Vector<AsmLine> asmLinesOfMethod)
			throws MsgException {
		boolean stacksMatch = true;
		Vector<AsmLine> targetAsmlines = new Vector<AsmLine>();
		// Only stack sizes are compared, each against the first recorded stack. Checking stops at
		// the first mismatch.
		for (int indx = 0; stacksMatch && indx < asmLinesOfMethod.size(); indx++) {
			AsmLine asmline = asmLinesOfMethod.elementAt(indx);

			// A return instruction is skipped
			if (asmline.getStackClonesSize() > 0 && asmline.getOpcode() != RETURN) {
				if (asmline.getTraversalClonesSize() != asmline.getStackClonesSize()) {
					throw new MsgException("ERROR: Instruction " + asmline.toString()
							+ " stackClones and traversalClones sizes are not the same.");
				}
				if (asmline.getStackClonesSize() > 1) {
					targetAsmlines.add(asmline);
					Vector<TypeElem> stackA = asmline.getStackClonesElementAt(0);
					for (int i = 1; stacksMatch && i < asmline.getStackClonesSize(); i++) {
						Vector<TypeElem> stackB = asmline.getStackClonesElementAt(i);
						if (stackA.size() != stackB.size()) {
							stacksMatch = false;
							if ((debugLevel & AsmOutput.SHOW_TRAVERSAL_ON_ERR) > 0) { /* Used to do some non-standard debugging output */
								outputDifferingTraversals(asmOut, asmline.toString() + "\n  "
										+ "ERROR detected at the above instruction.\n  " + "class:" + classname + "  method:"
										+ methodNode.name + "\n  "
										+ "Stack sizes differ for two traversals to this instruction", stackA, stackB,
										asmline.getTraversalClonesElementAt(0), asmline.getTraversalClonesElementAt(i),
										asmline.getLocalVarsClonesElementAt(0));
							} else if (debugLevel > 0) {
								asmOut.println("ERROR: Stack sizes differ for two traversals to the same instruction");
							}
						}
					}
				}
			}

		}

		/* Used to output a list of instructions that can be reached by more than one traversal */
		if ((debugLevel & AsmOutput.SHOW_BRANCHED_TO_INSTRUCTIONS) > 0) { /* Used to do some non-standard debugging output */
			asmOut.println("\nNumber of target labels visited by more than one traversal: " + targetAsmlines.size());
			for (int i = 0; i < targetAsmlines.size(); i++) {
				AsmLine asmline = targetAsmlines.elementAt(i);
				String opcodeName = asmline.getOpcodeName();
				asmOut.println("  " + asmline.instLabel + " " + opcodeName + " visited by " + asmline.getStackClonesSize()
						+ " traversals");
			}
		}
		return stacksMatch;
	}

	private void showTraversal(AsmOutput asmOut, Vector<AsmLine> traversal, LocalVars localVars, Stack startStack,
			boolean showStackAtLastInst) {
		Stack stack = (startStack == null) ? new Stack() : startStack;

		for (int i = 0; i < traversal.size(); i++) {
			AsmLine asmline = traversal.elementAt(i);
			asmline.printAsmLine();

			// When false, the last instruction is printed but not executed, since it is the one
			// that failed. Errors are printed, not thrown.
			if (showStackAtLastInst || (!showStackAtLastInst) && i < traversal.size() - 1) {
				PopClass popclass = asmline.getPopClass();
				try {
					stack.doPopPush(null, asmOut, popclass, asmline.getOpcode(), localVars, asmline.varInstructionIndex,
							debugLevel);
					outputStackAndLocalVars(asmOut, stack, localVars);
				} catch (MsgException ex) {
					asmOut.println(ex.getMessage());
				}
			}
		}
	}

	/*************************************************************************************
	 *     Creates a convenient way of storing a MethodNode catch object
	 *     which will assist the recursive search as well as properly aid 
	 *     in emulation. But note that there is no way to access the 
	 *     MethodNode - in cases where we need to access a MethodNode rather
	 *     include it in the recursive call.
	 /************************************************************************************/
	private Vector<MyTryCatchBlockNode> createMyTryCatchBlockNodes(AsmOutput asmOut, MethodNode methodNode,
			Vector<AsmLine> asmLinesOfMethod) {
		boolean firstTime = true;
		Vector<MyTryCatchBlockNode> retval = new Vector<MyTryCatchBlockNode>();

		List<TryCatchBlockNode> list = methodNode.tryCatchBlocks;

		ListIterator<TryCatchBlockNode> it = list.listIterator();
		while (it.hasNext()) {
			/** For each TryCatchBlockNode of the method */
			TryCatchBlockNode tryCatchNode = it.next();

			/** Create a MyTryCatchBlockNode */
			MyTryCatchBlockNode myTryCatchNode = new MyTryCatchBlockNode(tryCatchNode.type);

			// Compared by identity against each instruction's first label only, so start and end
			// may stay null.
			for (AsmLine asmline : asmLinesOfMethod) {
				LabelNode labelnode = asmline.getLabelNode();
				if (tryCatchNode.start == labelnode) {
					myTryCatchNode.setStart(asmline);
				}
				if (tryCatchNode.end == labelnode) {
					myTryCatchNode.setEnd(asmline);
				}
				if (tryCatchNode.handler == labelnode) {
					myTryCatchNode.setHandler(asmline);
				}
			}
			// Only exception handlers with a handler instruction are kept.
			if (myTryCatchNode.handler != null) {
				retval.add(myTryCatchNode);
				if ((debugLevel & AsmOutput.SHOW_EXCEPTION_BLOCKS) > 0) { /* Used to do some non-standard debugging output */
					if (firstTime) {
						firstTime = false;
						asmOut.println("List of exception handlers");
					}
					asmOut.println("  Handler for exception " + myTryCatchNode.type);
					asmOut.println("    try block starts:  "
							+ ((myTryCatchNode.start == null) ? "[UNKNOWN]" : myTryCatchNode.start.toString()));
					asmOut.println("    try block ends:    "
							+ ((myTryCatchNode.end == null) ? "[UNKNOWN]" : myTryCatchNode.end.toString()));
					asmOut.println("    catch block start: " + myTryCatchNode.handler.toString());
				}
			}
		}
		if (!firstTime && (debugLevel & AsmOutput.SHOW_EXCEPTION_BLOCKS) > 0) {
			asmOut.println();
		}
		return retval;
	}

	class MyTryCatchBlockNode {

		AsmLine start;
		AsmLine end;
		AsmLine handler;
		String type;
		boolean done; // True once this handler was added to a traversal list.

		MyTryCatchBlockNode(String type) {
			this.type = type;
			done = false;
		}

		void setStart(AsmLine start) {
			this.start = start;
		}

		void setEnd(AsmLine end) {
			this.end = end;
		}

		void setHandler(AsmLine handler) {
			this.handler = handler;
		}
	}

	/*************************************************************************************
	 *          Cover every traversal of a method starting at its first instruction
	 /************************************************************************************/
	private void verifyMethod(AsmOutput asmOut, MethodNode methodNode, Vector<AsmLine> asmLinesOfMethod)
			throws MsgException {
		try {
			for (AsmLine asmline : asmLinesOfMethod) {
				// Flags left by an earlier pass over the same lines would stop paths early.
				asmline.alreadyTraversed = false;
				asmline.alreadyTraversed_2 = false;
			}
			Stack stack = new Stack();
			if (asmLinesOfMethod.size() > 0) {
				LocalVars localVars = initLocalVars(methodNode);
				AsmLine asmline = asmLinesOfMethod.firstElement();
				Vector<AsmLine> traversal = new Vector<AsmLine>();
				AsmLine JSR_retasmline = null;
				Vector<MyTryCatchBlockNode> exceptionList = createMyTryCatchBlockNodes(asmOut, methodNode,
						asmLinesOfMethod);
				recursiveCompleteCoverage(asmOut, methodNode, stack, JSR_retasmline, asmLinesOfMethod, traversal,
						asmline, localVars, null, exceptionList);
			}
		} catch (MsgException ex) {
			throw new MsgException("ERR: method name:" + methodNode.name + " " + methodNode.desc + "\n"
					+ ex.getMessage());
		} catch (NoSuchElementException ex) {
			throw new MsgException("ERROR method name:" + methodNode.name + " " + methodNode.desc
					+ "\nFailed to access first element in asmLinesOfMethod\n" + ex.getMessage());
		}
	}

	/** Compare the stack with each stack already recorded at the instruction; 0 while they match. */
	private int stackIsSame(AsmLine asmline, Stack stack) {
		// No recorded stacks, or type checking off, gives 0. The loop stops at the first non-zero
		// result.
		int retval = 0;
		if (AsmOutput.DO_TYPE_CHECKING) {
			for (int i = 0; retval == 0 && i < asmline.getStackClonesSize(); i++) {
				Vector<TypeElem> asmline_stack = asmline.getStackClonesElementAt(i);
				retval = stack.stack_match(asmline_stack, debugLevel);
			}
		}
		return retval;
	}

	/**
	 * Compare the local variables with each set already recorded at the instruction. Returns 1 if one set matches,
	 * otherwise 0 if any comparison gave 0, otherwise 2.
	 */
	private int localVarsAreSame_012(AsmOutput asmOut, AsmLine asmline, LocalVars localVarsParam) {
		int count_type_0 = 0;
		int count_type_2 = 0;
		int retval = 0;
		for (int i = 0; retval != 1 && i < asmline.getLocalVarsClonesSize(); i++) {
			LocalVars asmline_locvars = asmline.getLocalVarsClonesElementAt(i);
			retval = asmline_locvars.non_empty_loc_var_match_012(asmOut, localVarsParam);
			if (retval != 1) {
				if (retval == 0) {
					count_type_0++;
				} else {
					count_type_2++;
				}
			}
		}
		// Example: results 2, 0, 2 give 0; results 2, 2 give 2; 0 then 1 gives 1. With no recorded
		// sets the result is 0.
		if (retval != 1) {
			if (count_type_0 > 0) {
				retval = 0;
			} else if (count_type_2 > 0) {
				retval = 2;
			}
		}
		return retval;
	}

	/** Return the try blocks that begin at the given instruction. */
	private Vector<MyTryCatchBlockNode> asmline_is_start_of_a_try_catch(AsmLine asmline,
			Vector<MyTryCatchBlockNode> exceptionList) {
		Vector<MyTryCatchBlockNode> nodes = new Vector<MyTryCatchBlockNode>();
		for (MyTryCatchBlockNode try_block : exceptionList) {
			if (try_block.start == asmline) {
				nodes.add(try_block);
			}
		}
		return nodes;
	}

	/*************************************************************************************
	 *                     Use recursion to cover all possible traversals
	 *       Note: JSR_retasmline is the instruction to continue with after
	 *       the ret of a jsr subroutine.
	 *        
	 * @param asmOut
	 *   is where to send output
	 * @param localVars
	 *   contains an index and a stack of local variable descriptions that this instruction
	 *   must update with its effect.
	 * @param startStack
	 *   is the stack associated with the first asmline
	 /************************************************************************************/
	@SuppressWarnings("unchecked")
	private void recursiveCompleteCoverage(AsmOutput asmOut, MethodNode methodNode, Stack stack, AsmLine JSR_retasmline,
			Vector<AsmLine> asmLinesOfMethod, Vector<AsmLine> traversal, AsmLine asmline, LocalVars localVars,
			Stack startStack, Vector<MyTryCatchBlockNode> exceptionList) throws MsgException {
		try {
			Vector<AsmLine> jumpVector = new Vector<AsmLine>();
			Vector<Stack> stackClones = new Vector<Stack>();
			Vector<Vector<AsmLine>> traversalClones = new Vector<Vector<AsmLine>>();
			Vector<LocalVars> localVarsClones = new Vector<LocalVars>();
			// Once set, this override stays set for the rest of the loop in this call. Later jump
			// targets on the same straight run then stop only through alreadyTraversed_2 or a
			// stack result of 1.
			boolean local_vars_special_case_stop_override = false;
			while (asmline != null) {
				boolean do_stop = false;
				asmline.reachable = true;
				// With ALTER_BYTE_CODE the merge-based stop is off. A path instead ends when it
				// reaches an instruction it already contains, which cuts loops.
				if ((debugLevel & AsmOutput.ALTER_BYTE_CODE) == AsmOutput.ALTER_BYTE_CODE && traversal.contains(asmline)) {
					asmline = null;
					continue;
				}
				// The path includes the current instruction before any clone is taken, so recorded
				// paths end at the instruction that recorded them.
				traversal.add(asmline);
				try {
					if (asmline.isJumpTargetInsn) {
						int stack_compare = -1;
						int locvars_compare = -1;
						// A jump target that was already reached stops the path only when no
						// recorded local-variable set gives 2 and every recorded stack compares 0.
						// A local-variable result of 1 lets the path run through once more, using
						// alreadyTraversed_2, before it stops.
						if (!do_stop && (debugLevel & AsmOutput.ALTER_BYTE_CODE) == 0 && asmline.alreadyTraversed
								&& (locvars_compare = localVarsAreSame_012(asmOut, asmline, localVars)) != 2
								&& (stack_compare = stackIsSame(asmline, stack)) == 0) {
							if (locvars_compare == 1) {
								local_vars_special_case_stop_override = true;
								if (asmline.alreadyTraversed_2) {
									do_stop = true;
								} else {
									asmline.alreadyTraversed_2 = true;
								}
							}
							if (!local_vars_special_case_stop_override) {
								do_stop = true;
							}
						}
						// stack_compare is 1 only when the earlier tests passed and a recorded
						// stack compared 1. That stops the path whether or not the local variables
						// matched.
						if (stack_compare == 1) {
							do_stop = true;
						}
						// The stack, local variables and path are recorded even when the path
						// stops here, so inspectJumpTargetStacks sees every arrival. Stack and
						// path clones are added together and must stay the same length.
						Vector<TypeElem> typeElem_stack = stack.get_typeElem_clone();
						asmline.addStackClone(typeElem_stack);
						LocalVars localVarsClone = (LocalVars) localVars.clone();
						asmline.addLocalVarsClone(localVarsClone);
						Vector<AsmLine> traversalClone = (Vector<AsmLine>) traversal.clone();
						asmline.addTraversalClone(traversalClone);
					}
					if ((debugLevel & AsmOutput.ALTER_BYTE_CODE) == 0 && do_stop) {
						asmline = null;
						continue;
					}
					PopClass popclass = asmline.getPopClass();
					if (popclass == null) {
						throw new MsgException(asmline.toString() + " has a null popclass\n");
					}
					// Merging happens before the pop and push, so each instruction keeps the state
					// on entry, not on exit.
					asmline.mergeStackIntoAsmline(stack.get_typeElem_clone(), stack.get_asmline_clone(), debugLevel);
					LocalVars localvar_clone = (LocalVars) localVars.clone();
					Hashtable<Integer, TypeElem> localvars = localvar_clone.getLocalVars();
					asmline.mergeLocvarsIntoAsmline(localvars, debugLevel);
					// doPopPush changes stack and localVars in place, so every queued branch must
					// take its clones before this point.
					stack.doPopPush(asmline, asmOut, popclass, asmline.getOpcode(), localVars,
							asmline.varInstructionIndex, debugLevel);
				} catch (MsgException ex) {
					if (debugLevel > 0) {
						asmOut.println("ERROR class:" + classname + " method:" + methodNode.name
								+ " at instruction:\n  " + asmline.toString() + " \n" + ex.getMessage());
					}
					if ((debugLevel & AsmOutput.SHOW_TRAVERSAL_ON_ERR) > 0) {
						asmOut.println("Instruction sequence that led to the error that just occurred.");
						LocalVars locvars = initLocalVars(methodNode);
						showTraversal(asmOut, traversal, locvars, startStack, false);
					}
					throw new MsgException("In Class:" + classname + "\nIn method:" + methodNode.name
							+ "\nAt instruction:\n  " + asmline.toString() + " \n" + ex.getMessage());
				}

				// A switch continues at each of its targets
				if (asmline.switch_label_targets != null) {
					for (LabelNode node : asmline.switch_label_targets) {
						AsmLine found_labelnode = null;
						for (AsmLine a : asmLinesOfMethod) {
							if (a.getLabelNode() == node) {
								found_labelnode = a;
								break;
							}
						}
						if (found_labelnode != null) {
							jumpVector.addElement(found_labelnode);
							Stack new_stack = new Stack(stack.get_typeElem_clone(), stack.get_asmline_clone());
							stackClones.addElement(new_stack);
							Vector<AsmLine> traversalClone = (Vector<AsmLine>) traversal.clone();
							traversalClones.addElement(traversalClone);
							LocalVars newLocalVars = (LocalVars) localVars.clone();
							localVarsClones.addElement(newLocalVars);
						}
					}
					// There is no fall-through after a switch; every matched target is queued.
					// Targets with no matching instruction are skipped.
					asmline.alreadyTraversed = true;
					asmline = null;
					continue;
				}

				// Neither a return nor athrow
				if (asmline.getOpcode() != RETURN && asmline.getOpcode() != IRETURN && asmline.getOpcode() != LRETURN
						&& asmline.getOpcode() != FRETURN && asmline.getOpcode() != DRETURN && asmline.getOpcode() != ARETURN
						&& asmline.getOpcode() != ATHROW) {
					asmline.alreadyTraversed = true;
					Vector<MyTryCatchBlockNode> try_catch_blocks = asmline_is_start_of_a_try_catch(asmline,
							exceptionList);
					for (MyTryCatchBlockNode try_catch_block : try_catch_blocks) {
						// done limits each handler to one queued path per verifyMethod call. That
						// path is taken the first time its start instruction is reached, with the
						// local variables held at that moment.
						if (!try_catch_block.done) {
							try_catch_block.done = true;
							jumpVector.addElement(try_catch_block.handler);
							// At a handler the operand stack holds only the thrown exception,
							// whatever was on the stack at the try start. type is null for a
							// catch-any handler, as ASM reports it.
							TypeElem elem = new TypeElem(PopClass.OBJ_REF, try_catch_block.type);
							Vector<TypeElem> stack_vec = new Vector<TypeElem>();
							stack_vec.addElement(elem);
							Vector<AsmLine> asm_vec = new Vector<AsmLine>();
							asm_vec.addElement(asmline);
							Stack new_stack = new Stack(stack_vec, asm_vec);
							stackClones.addElement(new_stack);
							Vector<AsmLine> traversalClone = (Vector<AsmLine>) traversal.clone();
							traversalClones.addElement(traversalClone);
							LocalVars newLocalVars = (LocalVars) localVars.clone();
							localVarsClones.addElement(newLocalVars);
						}
					}
					// Not jsr or jsr_w (201)
					if (asmline.jumpToTarget != null && asmline.getOpcode() != JSR && asmline.getOpcode() != 201) {
						jumpVector.addElement(asmline.jumpToTarget);
						Stack new_stack = new Stack(stack.get_typeElem_clone(), stack.get_asmline_clone());
						stackClones.addElement(new_stack);
						Vector<AsmLine> traversalClone = (Vector<AsmLine>) traversal.clone();
						traversalClones.addElement(traversalClone);
						LocalVars newLocalVars = (LocalVars) localVars.clone();
						localVarsClones.addElement(newLocalVars);
					}
					if (asmline.getOpcode() != ATHROW && asmline.getOpcode() != GOTO) {
						if (asmline.getOpcode() == RET) {
							// A ret with no saved return point ends the path.
							asmline = JSR_retasmline;
							JSR_retasmline = null;
							continue;
						}
						AsmLine asmline_jsrJumpHere = (asmline.getOpcode() != JSR && asmline.getOpcode() != 201) ? null
								: asmline.jumpToTarget;
						// For jsr, the instruction after it becomes the return point and the walk
						// continues at the subroutine. Only one return point is held, so a jsr
						// inside a subroutine replaces the outer one.
						asmline = asmline.get_next_asmline(asmLinesOfMethod);
						if (asmline_jsrJumpHere != null) {
							JSR_retasmline = asmline;
							asmline = asmline_jsrJumpHere;
						}
						continue;
					}
					asmline = null;
					continue;
				}
				// Reached only by the return opcodes and athrow. The whole path is kept as a
				// terminal traversal.
				asmline.alreadyTraversed = true;
				Vector<AsmLine> traversalClone = (Vector<AsmLine>) traversal.clone();
				asmline.addToTerminalTraversals(traversalClone);
				asmline = null;
			}

			// Follow the branches recorded along this traversal
			for (int i = jumpVector.size() - 1; i >= 0; i--) {
				AsmLine targetAsmline = jumpVector.elementAt(i);
				Stack stackClone = stackClones.elementAt(i);
				Vector<AsmLine> traversalClone = traversalClones.elementAt(i);
				LocalVars localVarsClone = localVarsClones.elementAt(i);
				recursiveCompleteCoverage(asmOut, methodNode, stackClone, JSR_retasmline, asmLinesOfMethod,
						traversalClone, targetAsmline, localVarsClone, startStack, exceptionList);
			}
		} catch (OutOfMemoryError ex) {
			// Deep branching clones many stacks and paths; running out of memory fails only this
			// method.
			throw new MsgException("Aborted complete coverage\n" + ex.getMessage());
		} catch (CloneNotSupportedException ex) {
			throw new MsgException("Aborted complete coverage\n" + ex.getMessage());
		}
	}

	/** Print the stack and the local variables side by side. */
	private void outputStackAndLocalVars(AsmOutput asmOut, Stack stack, LocalVars localVars) {
		int RT_COLUMN_START = 28;
		String BLANKS = "                                                           ";
		int BLANK_LEN = BLANKS.length();
		Vector<String> stackVec = stack.toVector(BLANKS.substring(0, 9));
		Vector<String> localVarsVec = localVars.toVector();
		int maxlen_A = 0;
		for (int j = 0; j < stackVec.size(); j++) {
			int size = stackVec.elementAt(j).length();
			if (maxlen_A < size) {
				maxlen_A = size;
			}
		}
		// Example: widest stack line 20 gives a left column of 34; widest 30 gives 32.
		if (maxlen_A < RT_COLUMN_START) {
			maxlen_A = 32;
		}
		maxlen_A += 2;
		int size = (stackVec.size() < localVarsVec.size()) ? stackVec.size() : localVarsVec.size();
		int i;
		for (i = 0; i < size; i++) {
			String A = stackVec.elementAt(i);
			String B = localVarsVec.elementAt(i);
			// Padding is capped at the length of BLANKS, 59.
			int len = (maxlen_A - A.length() > BLANK_LEN) ? BLANK_LEN : maxlen_A - A.length();
			String line = A + BLANKS.substring(0, len) + B;
			asmOut.println(line);
		}
		Vector<String> whichVec = (stackVec.size() > localVarsVec.size()) ? stackVec : localVarsVec;
		for (; i < whichVec.size(); i++) {
			if (whichVec == stackVec) {
				asmOut.println(whichVec.elementAt(i));
			} else {
				int len = (maxlen_A > BLANK_LEN) ? BLANK_LEN : maxlen_A;
				asmOut.println(BLANKS.substring(0, len) + whichVec.elementAt(i));
			}
		}
	}

	/** Walk once through the method, following each jump the first time it is met. */
	private boolean randomWalkThruAsmLines(AsmOutput asmOut, Vector<AsmLine> asmLinesOfMethod, MethodNode methodNode) {
		boolean success = true;
		for (AsmLine asmline : asmLinesOfMethod) {
			asmline.alreadyTraversed = false;
		}
		try {
			if (debugLevel > 0) {
				asmOut.println("\n");
				asmOut.println("Random walk thru method name: " + methodNode.name);
			}
			LocalVars localVars;
			try {
				localVars = initLocalVars(methodNode);
			} catch (MsgException ex) {
				throw new MsgException("ERROR method name:" + methodNode.name + "\n" + ex.getMessage());
			}
			Stack stack = new Stack();
			// The caller only runs the walk on a non-empty method.
			AsmLine asmline = asmLinesOfMethod.firstElement();
			while (asmline != null) {
				if (debugLevel > 0) {
					asmline.printAsmLine();
				}
				if ((debugLevel & AsmOutput.SHOW_MERGED_STACK) > 0) {
					asmOut.print(asmline.asmline_stackset_toString("         Merged stack:", "            "));
				}
				if ((debugLevel & AsmOutput.SHOW_MERGED_LOCAL_VARS) > 0) {
					asmOut.print(asmline.asmline_locvarSet_toString("         Merged local vaiables:", "           "));
				}
				PopClass popclass = asmline.getPopClass();
				stack.doPopPush(null, asmOut, popclass, asmline.getOpcode(), localVars, asmline.varInstructionIndex,
						debugLevel);
				outputStackAndLocalVars(asmOut, stack, localVars);
				// Stop at ret, the returns and athrow
				if (asmline.getOpcode() != RET && asmline.getOpcode() != RETURN && asmline.getOpcode() != IRETURN
						&& asmline.getOpcode() != LRETURN && asmline.getOpcode() != FRETURN && asmline.getOpcode() != DRETURN
						&& asmline.getOpcode() != ARETURN && asmline.getOpcode() != ATHROW) {
					if (asmline.jumpToTarget == null) {
						if (asmline.alreadyTraversed) {
							asmline = null;
							continue;
						}
						asmline.alreadyTraversed = true;
						asmline = asmline.get_next_asmline(asmLinesOfMethod);
						continue;
					}
					// A branch is taken on its first visit; on a later visit the walk moves to the
					// next instruction instead.
					if (asmline.alreadyTraversed) {
						asmline = asmline.get_next_asmline(asmLinesOfMethod);
						continue;
					}
					asmline.alreadyTraversed = true;
					asmline = asmline.jumpToTarget;
					continue;
				}
				asmline = null;
			}
		} catch (MsgException ex) {
			if (debugLevel > 0) {
				asmOut.println("ERROR in randomWalkThruAsmLines: " + ex.getMessage());
			}
			success = false;
		} finally {
			asmOut.println("End of random walk thru method name: " + methodNode.name);
			asmOut.println();
			// Cleared so the walk's marks do not reach later passes.
			for (AsmLine asmline : asmLinesOfMethod) {
				asmline.alreadyTraversed = false;
			}
		}
		return success;
	}

	/** Link each branch instruction to the instruction it jumps to and mark the jump targets. */
	private void markJumpToInstructions(AsmOutput asmOut, Vector<AsmLine> asmLinesOfMethod) {
		boolean firstTime = true;
		for (AsmLine asmline_A : asmLinesOfMethod) {
			if (asmline_A.jumpToLabel != null) {
				if ((debugLevel & AsmOutput.SHOW_BRANCH_INSTRUCTIONS_ORIGINAL_LABELS) > 0 && firstTime) {
					firstTime = false;
					asmOut.println("\nList of branch instructions - original labels");
				}
				AsmLine branchTo = null;
				// The first instruction whose label matches wins; the branch itself is excluded.
				for (int i = 0; branchTo == null && i < asmLinesOfMethod.size(); i++) {
					AsmLine asmline_B = asmLinesOfMethod.elementAt(i);
					if (asmline_A != asmline_B && asmline_A.jumpToLabel.equals(asmline_B.instLabel)) {
						branchTo = asmline_B;
						asmline_A.jumpToTarget = asmline_B;
						asmline_B.isJumpTargetInsn = true;
					}
				}
				if ((debugLevel & AsmOutput.SHOW_BRANCH_INSTRUCTIONS_ORIGINAL_LABELS) > 0) {
					asmOut.println("   " + asmline_A.getOpcodeName() + " branches to " + branchTo.instLabel + " "
							+ branchTo.getOpcodeName());
				}
				continue;
			}
			// Switch targets are only marked here; recursiveCompleteCoverage finds them again by
			// LabelNode.
			if (asmline_A.switch_label_targets != null) {
				for (LabelNode node : asmline_A.switch_label_targets) {
					for (AsmLine a_line : asmLinesOfMethod) {
						if (a_line.getLabelNode() == node) {
							a_line.isJumpTargetInsn = true;
							break;
						}
					}
				}
			}
		}
		if (!firstTime && (debugLevel & AsmOutput.SHOW_BRANCH_INSTRUCTIONS_ORIGINAL_LABELS) > 0) {
			asmOut.println();
		}
	}

	/** Replace the ASM label names with short names of the form L_n. */
	private void simplifyLabels(String methodname, Vector<AsmLine> asmLinesOfMethod) {
		Hashtable<String, String> labels = new Hashtable<String, String>();
		int label_int = 1;
		// Labelled instructions are numbered in order: the first becomes L_1, the next L_2. A raw
		// label seen twice keeps its number.
		for (AsmLine asmline : asmLinesOfMethod) {
			if (asmline.instLabel != null) {
				String short_label = labels.get(asmline.instLabel);
				if (short_label == null) {
					short_label = Integer.toString(label_int++);
					labels.put(asmline.instLabel, short_label);
				}
				asmline.instLabel = "L_" + short_label;
			}
		}
		for (AsmLine asmline : asmLinesOfMethod) {
			if (asmline.jumpToLabel != null) {
				String short_label = labels.get(asmline.jumpToLabel);
				if (short_label == null) {
					// The target may be one of the additional labels of an instruction
					boolean found = false;
					for (AsmLine aline : asmLinesOfMethod) {
						// The jump is redirected to that instruction's L_n name. Unresolved jumps
						// keep the raw label and are reported on System.err.
						if (aline != asmline && aline.asmline_contains_this_label(asmline.jumpToLabel)) {
							asmline.jumpToLabel = aline.instLabel;
							found = true;
							break;
						}
					}
					if (!found) {
						System.err.println("ERROR in class:" + classname + " method:" + methodname
								+ "\n  asmline jumps to unknown label:" + asmline.jumpToLabel + "\n  Opcode:"
								+ asmline.getOpcodeName() + "   Line:" + asmline.getLineNumber());
					}
					continue;
				}
				asmline.jumpToLabel = "L_" + short_label;
			}
		}
		for (AsmLine asmline : asmLinesOfMethod) {
			asmline.other_instLabels = null;
		}
	}

	private void printAllAsmLines(AsmOutput asmOut, Vector<AsmLine> asmLinesOfMethod, String methodName) {
		asmOut.println("All instructions in method " + methodName);
		for (int i = 0; i < asmLinesOfMethod.size(); i++) {
			AsmLine asmLine = asmLinesOfMethod.elementAt(i);
			asmLine.printAsmLine();
			if ((debugLevel & AsmOutput.SHOW_MERGED_STACK) > 0) {
				asmOut.print(asmLine.asmline_stackset_toString("         Merged stack:", "            "));
			}
			if ((debugLevel & AsmOutput.SHOW_MERGED_LOCAL_VARS) > 0) {
				asmOut.print(asmLine.asmline_locvarSet_toString("         Merged local variables:", "           "));
			}
		}
		asmOut.println("End of section: All instructions in method " + methodName + "\n");
	}

	public static byte[] readFully(InputStream inStream, long nBytes, String path) throws IOException, MsgException {
		byte[] bytes = new byte[(int) nBytes];
		int offset = 0;
		int numRead = 0;
		// Reads until the buffer is full or the stream ends; a short read fails. A length of zero
		// returns an empty array.
		while (offset < bytes.length && (numRead = inStream.read(bytes, offset, bytes.length - offset)) >= 0) {
			offset += numRead;
		}
		if (offset < bytes.length) {
			throw new MsgException("Could not completely read file " + path);
		}
		return bytes;
	}

	public static byte[] classFileToByteArray(File file) throws MsgException {
		InputStream inStream = null;
		try {
			String path = file.getPath();
			// The extension is checked before existence.
			if (!path.endsWith(".class")) {
				throw new MsgException("File " + path + " must end with .class");
			}
			if (!file.isFile()) {
				throw new MsgException("File " + path + " does not exist.");
			}
			return VerifierClassNode.readFully((inStream = new FileInputStream(file)), file.length(), path);
		}

		catch (IOException ex) {
			throw new MsgException("Failed to convert file:" + file.getPath() + " to a byte array.\n" + ex.getMessage());
		}

		finally {
			try {
				if (inStream != null) {
					inStream.close();
				}
			} catch (Exception ex1) {
				// Errors on close are ignored so they cannot hide the result or the first error.
				;
			}
		}
	}

	/** If there is a visitations object then clear it so that it is possible to examine the next set of classes. */
	public static void clear_visitations() {
		// The next constructor then creates a fresh object.
		visitations = null;
	}

	/** Turn off the use of the Class Relations data structure. */
	public static void turn_off_class_relations() {
		AsmOutput.READ_CLASS_RELATION = false;
	}

	/** Turn off type checking. */
	public static void turn_off_type_checking() {
		AsmOutput.DO_TYPE_CHECKING = false;
	}
}
