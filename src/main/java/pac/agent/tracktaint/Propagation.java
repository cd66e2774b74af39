/*
 * Builds, for each method, a list of points where a tainted int crosses a boundary: received as a
 * parameter, received from or sent to a call, stored to or read from an int field, or returned.
 * collect_propagations fills methods_with_tainted_ints by walking every AsmLine of every method
 * and checking the taint flags on merged locals and stack slots. add_who_called then replaces
 * UNKNOWN placeholders with the calling method, so it has to run after collection.
 * display_propagations prints the result.
 */
package pac.agent.tracktaint;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import pac.agent.verifier.AsmLine;
import pac.agent.verifier.MsgException;
import pac.agent.verifier.TypeElem;
import pac.agent.verifier.VerifierClassNode;
import pac.agent.verifier.Visitations;
import pac.org.objectweb.asm.Opcodes;
import pac.org.objectweb.asm.tree.MethodNode;

class Propagation
{
	//used when the other method of a propagation cannot be determined
	final static String UNKNOWN = "UNKNOWN";

	/**
	 * RECEIVED_FROM_PARAM and SENT_BY_RETURN are callee-side kinds whose other_methods are filled
	 * by add_who_called from their caller-side partners, SENT_BY_PARAM and RECEIVED_FROM_RETURN.
	 */
	private enum propagation_type {INT_RECEIVED_FROM_ANDROID_RESOURCE, INT_SENT_BY_PARAM, INT_RECEIVED_FROM_PARAM, INT_RECEIVED_FROM_RETURN, INT_SENT_BY_RETURN, INT_SENT_TO_FIELD, INT_RECEIVED_FROM_FIELD};

	/**
	 * One crossing in a method: its source line (0 for the entry-parameter check) and the names of
	 * the methods or fields on the other side.
	 */
	private class Propagation_point
	{
		private final int line_number;
		private final propagation_type prop_type;
		//if this is a location of an android call, this set will have a single entry
		private final HashSet<String>other_methods;

		/**
		 * The set starts with just the given name; for the callee-side kinds, callers are added
		 * later.
		 */
		private Propagation_point(final int line_number, final propagation_type prop_type, final String method)
		{
			this.line_number = line_number;
			this.prop_type = prop_type;
			other_methods = new HashSet<String>();
			switch(prop_type)
			{
				case INT_RECEIVED_FROM_ANDROID_RESOURCE:
				case INT_SENT_BY_PARAM:
				case INT_RECEIVED_FROM_RETURN:
				case INT_SENT_TO_FIELD:
				case INT_RECEIVED_FROM_FIELD:
					if(other_methods.size() > 0)
						System.out.println("ERROR: to have more than one location for resource type:" + prop_type);
					other_methods.add(method);
					break;
				case INT_RECEIVED_FROM_PARAM:
				case INT_SENT_BY_RETURN:
					other_methods.add(method);
					break;
				default:
					System.out.println("Propagation_point construction givent unknown type:" + prop_type);
					break;
			}
		}

		/**
		 * Each name after the first goes on a new line, indented by num_chars_to_line_up spaces so
		 * it sits under the first name; HashSet order is not defined.
		 */
		private String other_methods_toString(final int num_chars_to_line_up)//calculate number of spaces needed to line up method names
		{
			final StringBuffer sb = new StringBuffer();
			final Iterator iter = other_methods.iterator();
			boolean is_first_line = true;
			while(iter.hasNext())
			{
				if(is_first_line)
					is_first_line = false;
				else
				{
					sb.append("\n");
					sb.append("                                                     ".substring(0, num_chars_to_line_up));
				}
				sb.append((String)iter.next());
			}
			return sb.toString();
		}

		public String toString()
		{
			String prefix = new Integer(line_number).toString();
			final int line_length = prefix.length();
			prefix = "  line:" + prefix + "     ".substring(line_length > 4 ? 4 : line_length);
			switch(prop_type)
			{
				case INT_SENT_BY_PARAM:
					prefix += "send tainted int param to:      ";
					break;
				case INT_RECEIVED_FROM_RETURN:
					prefix += "receive tainted int from:       ";
					break;
				case INT_SENT_TO_FIELD:
					prefix += "send tainted int to field:      ";
					break;
				case INT_RECEIVED_FROM_FIELD:
					prefix += "receive tainted int field from: ";
					break;
				case INT_RECEIVED_FROM_PARAM:
					prefix += "receive tainted int param from: ";
					break;
				case INT_SENT_BY_RETURN:
					prefix += "return tainted int to:          ";
					break;
				default:
					return prefix + "STUB";
			}
			return prefix + other_methods_toString(prefix.length());
		}
	}

	/**
	 * Propagation points of tainted ints, keyed by the method they occur in
	 * (class.method descriptor).
	 */

	private final Hashtable<String, Vector<Propagation_point>> methods_with_tainted_ints;

	//init
	{
		methods_with_tainted_ints = new Hashtable<String, Vector<Propagation_point>>();
	}

	private void add_new_propagation_entry(final int line_number,
										   final String caller_classname,
										   final String caller_methodname,
										   final String caller_descriptor,
										   final propagation_type prop_type,
										   final String callee_classname,
										   final String callee_methodname,
										   final String callee_descriptor)
	{
		final String mydesc = callee_descriptor.equals("") ? callee_descriptor: " " + callee_descriptor;
		final String method_of_callee = callee_classname + "." + callee_methodname + mydesc;
		final Propagation_point prop_pt = new Propagation_point(line_number, prop_type, method_of_callee);
		final String key = caller_classname + "." + caller_methodname + " " + caller_descriptor;
		Vector propagations = (Vector)methods_with_tainted_ints.get(key);
		if(propagations == null)
			propagations = new Vector<Propagation_point>();
		propagations.add(prop_pt);
		// For an existing vector this re-stores the same reference; it matters only for a new one.
		methods_with_tainted_ints.put(key, propagations);
	}

	/**
	 * For each name in prop_pt, finds that method's own points of the partner type, drops the
	 * UNKNOWN.UNKNOWN placeholder and adds called_by. Names with no table entry, such as fields or
	 * methods never scanned, are skipped.
	 */
	private void add_who_called_common(final Propagation_point prop_pt, final String called_by, final propagation_type original_prop_type)
	{
		final HashSet set = prop_pt.other_methods;
		final Iterator iter = set.iterator();
		while(iter.hasNext())
		{
			final String key = (String)iter.next();
			final Vector propagations = (Vector)methods_with_tainted_ints.get(key);
			if(propagations != null)
			{
				for(Object o : propagations)
				{
					final Propagation_point prop_pt_iter = (Propagation_point)o;
					if(prop_pt_iter.prop_type == original_prop_type)
					{
						if(prop_pt_iter.other_methods.contains(Propagation.UNKNOWN + "." + Propagation.UNKNOWN))//a single entry to replace
							prop_pt_iter.other_methods.remove(Propagation.UNKNOWN + "." + Propagation.UNKNOWN);
						//a method may have several callers; the set does not keep their order
						prop_pt_iter.other_methods.add(called_by);
					}
				}
			}
		}
	}

	//link the propagation points of the methods that call each other
	void add_who_called() throws MsgException
	{
		// Linking changes only the sets inside points, not the table, so enumerating keys
		// meanwhile is unaffected; a second run adds nothing, since sets ignore duplicates.
		final Enumeration keys = methods_with_tainted_ints.keys();
		while(keys.hasMoreElements())
		{
			final String called_by = (String)keys.nextElement();
			final Vector propagations = (Vector)methods_with_tainted_ints.get(called_by);
			for(Object o : propagations)
			{
				final Propagation_point prop_pt = (Propagation_point)o;
				if(prop_pt.prop_type == propagation_type.INT_RECEIVED_FROM_RETURN)
					add_who_called_common(prop_pt, called_by, propagation_type.INT_SENT_BY_RETURN);
				else if(prop_pt.prop_type == propagation_type.INT_SENT_BY_PARAM)
					add_who_called_common(prop_pt, called_by, propagation_type.INT_RECEIVED_FROM_PARAM);
			}
		}
	}

	/**
	 *  Collect now all propagations.  This is done by looping through all AsmLines for all methods.
	 */

	void collect_propagations(final Visitations std)throws MsgException
	{
		for(VerifierClassNode vcn : std.getMyClassNodes())
		{
			for(MethodNode mn : std.getMethods(vcn))
			{
				final Vector my_asmlines = std.getAsmLinesOfMethod(vcn, mn);
				boolean is_first_line = true;
				for(Object l : my_asmlines)
				{
					AsmLine line = (AsmLine)l;
					if(is_first_line)//here, we record for the calling class/method whether any of its parameters are tainted
					{
						is_first_line = false;
						boolean any_param_tainted = false;
						// Stops at the first local slot holding any tainted element, so each
						// method gets at most one RECEIVED_FROM_PARAM entry per collection.
						for(int i = 0; !any_param_tainted && i < line.getMergedLocalsSize(); i++)
						{
							Vector<TypeElem> te = line.getMergedLocVarElementAt(i);
							for(TypeElem typeelem : te)
								if(typeelem.isTainted)
									any_param_tainted = true;
						}
						if(any_param_tainted)//then we had tainted int parameters that were received
						{
							//we don't know yet who sent it.
							this.add_new_propagation_entry(0, vcn.name, mn.name, mn.desc, propagation_type.INT_RECEIVED_FROM_PARAM, Propagation.UNKNOWN, Propagation.UNKNOWN, "");
						}
					}
					int opcode = line.getOpcode();
					// In ASM's numbering this range covers INVOKEVIRTUAL, INVOKESPECIAL,
					// INVOKESTATIC and INVOKEINTERFACE.
					if(opcode >= Opcodes.INVOKEVIRTUAL && opcode <= Opcodes.INVOKEINTERFACE)
					{
						// Only int-returning calls are checked for a tainted result, through slot
						// 0 of the next instruction's merged stack, and only when that instruction
						// is not a POP that discards the value.
						if(line.getDescriptor().endsWith(")I"))
						{
							//check in stack set of next asmline, are any tainted?
							int index_of_next_asmline = my_asmlines.indexOf(line);
							boolean receiving_tainted_int = false;
							AsmLine next_asmline = (AsmLine)my_asmlines.get(index_of_next_asmline+1);
							if(next_asmline.getOpcode() != Opcodes.POP)
							{
								final Vector<TypeElem> stack = next_asmline.getMergedStackSetAt(0);
								for(TypeElem te : stack)
									if(te.isTainted)
									{
										receiving_tainted_int = true;
									}
								if(receiving_tainted_int)//then we had tainted int returned
								{
									this.add_new_propagation_entry(line.getLineNumber(), vcn.name, mn.name, mn.desc, propagation_type.INT_RECEIVED_FROM_RETURN, line.getClassName(), line.getMethodName(), line.getDescriptor());
								}
							}
						}
						//now check parameters for sending the taint
						final String reversed = AsmLine.reverseDescriptor(line.getDescriptor());
						// param_number counts the positions visited in the reversed descriptor and
						// is checked with TrackConst.param_is_tainted at each 'I'; the loop stops
						// at the first tainted one, since one entry per call suffices.
						int param_number = 0;
						boolean sending_tainted_param = false;
						for(int int_param_line_marker = TrackConst.index_of_int_param(reversed, 0); int_param_line_marker != -1 && !sending_tainted_param;
							int_param_line_marker = TrackConst.index_of_int_param(reversed, int_param_line_marker + 0))
						{
							if(reversed.charAt(int_param_line_marker) == 'I') //an integer param
							{
								if(TrackConst.param_is_tainted(line, param_number))
									sending_tainted_param = true;
							}
							param_number++;
						}
						//did we send any taint over a parameter?
						if(sending_tainted_param)
						{
							final String descr = line.getDescriptor();
							this.add_new_propagation_entry(line.getLineNumber(), vcn.name, mn.name, mn.desc, propagation_type.INT_SENT_BY_PARAM, line.getClassName(), line.getMethodName(), descr);
						}
					}
					else if((opcode == Opcodes.PUTSTATIC || opcode == Opcodes.PUTFIELD) && "I".equals(line.getDescriptor()))//only track int fields
					{
						final Vector<TypeElem> stack = line.getMergedStackSetAt(0);
						boolean sending_tainted_int = false;
						for(TypeElem te : stack)
							if(te.isTainted)
							{
								sending_tainted_int = true;
							}
						if(sending_tainted_int)//then we had a tainted int stored to the field
						{
							// For field instructions getClassName holds "Class.field"; splitting
							// at the first '.' gives e.g. "Foo" and "count".
							final String full_fieldname = line.getClassName();//that's what we get from the class name with the VM
							final String classname = full_fieldname.substring(0, full_fieldname.indexOf("."));
							final String fieldname = full_fieldname.substring(full_fieldname.indexOf(".") + 1);
							this.add_new_propagation_entry(line.getLineNumber(), vcn.name, mn.name, mn.desc, propagation_type.INT_SENT_TO_FIELD, classname, fieldname, "");
						}
					}
					else if(opcode == Opcodes.GETSTATIC || opcode == Opcodes.GETFIELD)
					{
						//only fields already known to hold tainted ints
						final String full_fieldname = line.getClassName();
						// No stack value is checked for reads; only names already in
						// TrackConst.tainted_int_fields are recorded.
						if(TrackConst.tainted_int_fields.contains(full_fieldname))
						{
							final String classname = full_fieldname.substring(0, full_fieldname.indexOf("."));
							final String fieldname = full_fieldname.substring(full_fieldname.indexOf(".") + 1);
							this.add_new_propagation_entry(line.getLineNumber(), vcn.name, mn.name, mn.desc, propagation_type.INT_RECEIVED_FROM_FIELD, classname, fieldname, "");
						}
					}
					else if(opcode == Opcodes.IRETURN)
					{
						// The receiver is unknown from inside the method, so UNKNOWN is stored
						// until add_who_called fills in the callers.
						final Vector<TypeElem> stack = line.getMergedStackSetAt(0);
						boolean sending_tainted_int = false;
						for(TypeElem te : stack)
							if(te.isTainted)
								sending_tainted_int = true;
						if(sending_tainted_int)//then we had tainted int returned
						{
							this.add_new_propagation_entry(line.getLineNumber(), vcn.name, mn.name, mn.desc, propagation_type.INT_SENT_BY_RETURN, Propagation.UNKNOWN, Propagation.UNKNOWN, "");
						}
					}
				}
			}
		}
	}

	/**
	 * Prints each method key and its points in Hashtable order; an empty table prints only a
	 * single notice.
	 */
	void display_propagations()
	{
		final Enumeration keys = methods_with_tainted_ints.keys();
		if(keys.hasMoreElements())
		{
			System.out.print("\nDISPLAY PROPAGATIONS");
			while(keys.hasMoreElements())
			{
				System.out.println("\n");//to space things a bit apart
				final String key = (String)keys.nextElement();
				System.out.println(key);
				final Vector propagations = (Vector)methods_with_tainted_ints.get(key);
				if(propagations == null)
				{
					System.out.println("  NOTHING");
					continue;
				}
				for(Object o : propagations)
				{
					final Propagation_point prop_pt = (Propagation_point)o;
					System.out.println(prop_pt.toString());
				}
			}
			System.out.println("END PROPAGATIONS\n");//to space things a bit apart
		}
		else
			System.out.println("No android resource calls were made - nothing to track.");
	}
}
