/*
 * Keeps one static table, shared by every instance, that maps each non-public field name to the
 * taint traces reaching it and, for each trace, the distinct call stacks reaching that trace.
 * possibly_add fills the table during analysis. write_field_taint_paths writes it out as a
 * token-delimited text file. read_field_taint_paths parses that file back, resolving trace lines
 * to AsmLines and stack lines to VMs through the given Visitations, so the same table can be
 * rebuilt. The reader expects the token layout the writer produces.
 */
package pac.agent.tracktaint;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import pac.agent.verifier.AsmLine;
import pac.agent.verifier.MsgException;
import pac.agent.verifier.Opcodes;
import pac.agent.verifier.Visitations;

/**
 * Writes and reads a file that lists each non-public field, each taint trace that gets
 * to that field and the stacks that get to the trace.
 */

final class NonPublicFieldTaintPaths
{
	/**
	 * A relative path, so the file is written to and read from the process's current working
	 * directory.
	 */
	private static final String FIELDS_TRACES_AND_STACKS_FILE = "fields_traces_and_stacks";

	/**
	 * The reader matches FIELD_START against the untrimmed line, so it must start in column 0 as
	 * written; the other markers are matched after trimming their indentation.
	 */
	private static final String FIELD_START_TKN = "FIELD_START";
	private static final String FIELD_END_TKN = "FIELD_END";
	private static final String SINKS_START_TKN = "SINKS_START";
	private static final String SINKS_END_TKN = "SINKS_END";
	private static final String TRACE_START_TKN = "TRACE_START";
	private static final String TRACE_END_TKN = "TRACE_END";
	private static final String STACK_START_TKN = "STACK_START";
	private static final String STACK_END_TKN = "STACK_END";

	//for reading
	private static final int IN_FIELD_END = 1;
	/**
	 * Parser states: each names the block whose opening token was just read; IN_FIELD_END means
	 * the next line must open a new field.
	 */
	private static final int IN_SINKS_START = 2;
	private static final int IN_TRACE_START = 3;
	private static final int IN_STACK_START = 4;

	/**
	 * Static, so every instance adds to and writes out the same table; keys are full field names
	 * as given to possibly_add or read from FIELD_START lines.
	 */
	private static Hashtable<String, Field> non_public_fields;

	//init
	static
	{
		non_public_fields = new Hashtable<String, Field>();
	}

	/**
	 * A non-static inner class, so instances can only be created through an enclosing
	 * NonPublicFieldTaintPaths.
	 */
	private class TraceClass
	{
		final Vector<AsmLine> trace;
		final Vector<Vector<Visitations.VM>> stacks;

		TraceClass(final Vector<AsmLine> trace)
		{
			this.trace = trace;
			stacks = new Vector<Vector<Visitations.VM>>();
		}

		//if the stack already exists, do not add - return false.  If the stack is not
		//already in the stacks vector, add it and return true

		private boolean possibly_add_stack(final Vector<Visitations.VM> stack)
		{
			boolean does_contain_stack = false;
			// Vector.equals counts a stack as a duplicate only with the same size and equal VMs at
			// every index, in order.
			for(Vector vt : stacks)
			{
				if(vt.equals(stack))
				{
					does_contain_stack = true;
					break;
				}
			}
			if(!does_contain_stack)
			{
				// A shallow clone is stored because the reader clears and reuses its stacksInput
				// vector after each STACK_END.
				Vector<Visitations.VM> stack_copy = (Vector<Visitations.VM>)stack.clone();
				stacks.addElement(stack_copy);
			}
			return !does_contain_stack;//if should have been added, return true
		}
	}

	private class Field
	{
		final Vector<TraceClass> traces;

		public Field()
		{
			traces = new Vector<TraceClass>();
		}

		/**
		 * True when some vector in elements_of_path has the same size as element_chosen and equal
		 * strings at each index; e.g. [a,b] matches within [[x],[a,b]] but not within [[a,b,c]].
		 */
		private boolean contains(final Vector<Vector<String>> elements_of_path, final Vector<String> element_chosen)
		{
			boolean already_contains = false;
			for(int i = 0; !already_contains && i < elements_of_path.size(); i++)
			{
				Vector<String> vt = elements_of_path.elementAt(i);
				boolean does_match = vt.size() == element_chosen.size();
				for(int j = 0; does_match && j < vt.size(); j++)
					if(!((String)vt.elementAt(j)).equals(element_chosen.elementAt(j)))
						does_match = false;
				if(does_match)
					already_contains = does_match;
			}
			return already_contains;
		}

		/**
		 * Compares with Vector.equals, so a trace matches only when its AsmLines are pairwise
		 * equal in the same order; returns null when nothing matches.
		 */
		private TraceClass find_trace(final Vector<AsmLine> trace)
		{
			TraceClass target_tc = null;
			for(TraceClass tc : traces)
			{
				if(tc.trace.equals(trace))
				{
					target_tc = tc;
					break;
				}
			}
			return target_tc;
		}
	}

	boolean NPF_contains_field(final String full_fieldname)
	{
		return non_public_fields.get(full_fieldname)!=null;
	}

	/**
	 * Finds or creates the field entry and its trace entry, then records the stack unless an equal
	 * one is already there. This overload keeps the given trace vector itself, not a clone, and
	 * does not use std.
	 */
	void possibly_add(final Visitations std, final String full_fieldname, final Vector<AsmLine> trace, final Vector<Visitations.VM> stack)
	{
		Field field = (Field)non_public_fields.get(full_fieldname);
		if(field == null)
		{
			field = new Field();
			non_public_fields.put(full_fieldname, field);
		}
		//must get the trace class if not there
		TraceClass trace_class = field.find_trace(trace);
		if(trace_class == null)
		{
			trace_class = new TraceClass(trace);
			field.traces.addElement(trace_class);
		}
		trace_class.possibly_add_stack(stack);
		//if false, it wasn't added.
	}

	//a new trace is cloned so the caller may reuse its vector
	private TraceClass possibly_add(final String full_fieldname, final Vector<AsmLine> trace)
	{
		Field field = (Field)non_public_fields.get(full_fieldname);
		if(field == null)
		{
			field = new Field();
			non_public_fields.put(full_fieldname, field);
		}
		//must get the trace class if not there
		TraceClass trace_class = field.find_trace(trace);
		if(trace_class == null)
		{
			// Cloned because the reader passes its traceInput buffer and clears it right after
			// this returns.
			Vector<AsmLine> new_trace = (Vector<AsmLine>)trace.clone();
			trace_class = new TraceClass(new_trace);
			field.traces.addElement(trace_class);
		}
		return trace_class;
	}

	/**
	 * Rewrites the whole file, with fields in Hashtable enumeration order, which is unspecified. A
	 * stack line whose "full_methodname formal_params" text appears in
	 * marked_no_follow_methodnames gets a leading '-', and any other gets a space; the reader
	 * strips the '-'.
	 */
	void write_field_taint_paths(final Visitations std, final Vector<String> marked_no_follow_methodnames) throws MsgException
	{
		File outfile = new File(FIELDS_TRACES_AND_STACKS_FILE);
		PrintWriter pw = null;
		try
		{
			// FileWriter truncates any existing file, and PrintWriter never throws IOException, so
			// the catch below only sees a failure to open the file.
			FileWriter fw = new FileWriter(outfile);
			BufferedWriter bw = new BufferedWriter(fw);
			pw = new PrintWriter(bw);

			Enumeration e = non_public_fields.keys();
			while(e.hasMoreElements())
			{
				final String full_fieldname = (String)e.nextElement();
				final Field field = (Field)non_public_fields.get(full_fieldname);
				pw.println(FIELD_START_TKN + " " + full_fieldname);
					//a sink is a tainted method somewhere. Get the taint prop entry for this
					//field and display the method where is taints.  NOT USED IN READING.
					final Tracks.TaintedField tf = Tracks.tf_from_fieldname(std, full_fieldname);
					// At most one sink list is written: the string list when it is non-empty,
					// otherwise the VM list by full method name. The reader skips this block.
					if(tf != null)
					{
						if(tf.this_field_taints_these_sinks.size() > 0)
						{
							pw.println("  " + SINKS_START_TKN);
							for(String sink : tf.this_field_taints_these_sinks)
							{
								pw.println("    " + sink);
							}
							pw.println("  " + SINKS_END_TKN);
						}
						else if(tf.this_field_taints_these_sinks_vm.size() > 0)
						{
							pw.println("  " + SINKS_START_TKN);
							for(Visitations.VM sink : tf.this_field_taints_these_sinks_vm)
							{
								pw.println("    " + sink.full_methodname());
							}
							pw.println("  " + SINKS_END_TKN);
						}
					}
					for(TraceClass traceclass : field.traces)
					{
						pw.println("  " + TRACE_START_TKN);
						// Written from the last element to the first; the reader reverses them
						// again to restore the stored order.
						for(int i = traceclass.trace.size()-1; i >= 0; i--)
						{
							AsmLine line = (AsmLine)traceclass.trace.elementAt(i);
							String txt = line.toString_for_trace_output(std, true, marked_no_follow_methodnames);
							pw.println("    " + txt);
						}
						pw.println("  " + TRACE_END_TKN);

						for(int i = 0; i < traceclass.stacks.size(); i++)
						{
							pw.println("    " + STACK_START_TKN);
							Vector<Visitations.VM> stack = traceclass.stacks.elementAt(i);
							for(int j = 0; j < stack.size(); j++)
							{
								Visitations.VM vm = (Visitations.VM)stack.elementAt(j);
								final String vm_line = vm.full_methodname() + " " + vm.get_formal_params();
								// E.g. a vm_line "C.m P" that is in the no-follow list is printed
								// as six spaces, then "-C.m P".
								pw.println("      " + (marked_no_follow_methodnames.contains(vm_line) ? "-" : " ") + vm_line);
							}
							pw.println("    " + STACK_END_TKN);
						}
					}
				pw.println(FIELD_END_TKN);
			}
		}
		catch(IOException ioe)
		{
			throw new MsgException("Error writing file:" + FIELDS_TRACES_AND_STACKS_FILE + "\n" + ioe.toString());
		}
		finally
		{
			try
			{
				if(pw!=null)
					pw.close();
			}
			catch(Exception ignore){}
		}
	}

	/**
	 * Parses one trimmed trace line of four whitespace-separated tokens (Class.method, descriptor,
	 * line number, [opcode]). Line number -1 is rejected. -2 marks a formal parameter:
	 * "[formal_param:3]" yields a new AsmLine with variable number 1003, line number -2 and the
	 * method's VM attached. Otherwise the VM is asked for the AsmLine with that opcode index and
	 * line number; the caller treats a null result as an error.
	 */
	private AsmLine convert_string_to_asmline(final Visitations std, final String read_line) throws MsgException
	{
		AsmLine target_asmline = null;
		try
		{
			StringTokenizer st = new StringTokenizer(read_line);
			final String classname_and_methodname = st.nextToken();
			final String descriptor_of_this_method = st.nextToken();
			final String line_number = st.nextToken();
			final String opcode = st.nextToken();//looks like:	[opcode_name]
			final int end_bracket_pos = opcode.indexOf("]");
			// Drops the leading '[' and, when present, the ']' and everything after it: "[name]"
			// gives "name".
			final String opcode_name = end_bracket_pos == -1 ? opcode.substring(1) : opcode.substring(1, end_bracket_pos);
			// Splits at the first '.', so "Foo.bar" gives class "Foo" and method "bar".
			final String target_classname = classname_and_methodname.substring(0, classname_and_methodname.indexOf("."));
			final String target_methodname = classname_and_methodname.substring(classname_and_methodname.indexOf(".") + 1);
			//get the VM for this AsmLine
			final Visitations.VM vm = std.get_VisitedMethod(target_classname, target_methodname, descriptor_of_this_method);
			final int linenumber = Integer.parseInt(line_number);
			if(linenumber == -1)
				throw new MsgException("Bad line number (-1) read");
			if(linenumber == -2)//handle a formal parameter
			{
				if(!opcode_name.startsWith("formal_param:"))
					throw new MsgException("Bad line:" + read_line + "\nMagic line number:" + -2 + " requires that opcode look like:[formal_param:<int>]");
				final int param_number = Integer.parseInt(opcode_name.substring(opcode_name.indexOf(":") + 1));
				//the 1000s place on the variable_number will distinquish this as a formal parameter
				target_asmline = new AsmLine(null, 1000 + param_number, null, null, null, null, -1, -1);
				target_asmline.setLineNumber(-2);
				target_asmline.vm_of_asmline = vm;//needed for the classes/method/descriptor so we know where the param belongs
			}
			else
				target_asmline = vm.asmline_from_opcode_and_linenum(Opcodes.get_opcode_strings().indexOf(opcode_name), linenumber);
		}
		catch(NumberFormatException nfe)
		{
			throw new MsgException("Either a bad line number or a bad formal parameter number in line:\n" + read_line);
		}
		return target_asmline;
	}

	/**
	 * Read the fields, traces and stacks file back in, if it exists.
	 */
	void read_field_taint_paths(final Visitations std) throws MsgException
	{
		BufferedReader br = null;
		LineNumberReader lnr = null;
		try
		{
			final File outfile = new File(FIELDS_TRACES_AND_STACKS_FILE);
			if(outfile.exists())//only read if exists
			{
				final FileReader fr = new FileReader(outfile);
				br = new BufferedReader(fr);
				lnr = new LineNumberReader(br);
				// Each pass handles the block for the current state, then reads one more line to
				// pick the next state. That look-ahead read consumes every block's opening token,
				// and end of file at either read ends the loop.
				int parse_state = IN_FIELD_END;
				String fieldname = null;
				//trace lines are converted into AsmLines
				Vector<AsmLine> traceInput = new Vector<AsmLine>();
				//stacks will be read as Class.method(parameters)
				Vector<Visitations.VM> stacksInput = new Vector<Visitations.VM>();
				TraceClass curr_traceclass = null;
				boolean still_reading = true;
				String read_line;
				while(still_reading)
				{
					switch(parse_state)
					{
						case IN_FIELD_END:
							fieldname = null;//init
							curr_traceclass = null;
							read_line = lnr.readLine();
							if(read_line != null)
							{
								if(read_line.startsWith(FIELD_START_TKN))
								{
									// Everything after the first space is the field name, matching
									// how the writer joins the token and the name.
									fieldname = read_line.substring(read_line.indexOf(" ") + 1);
								}
								else
									throw new MsgException("Expected token:" + FIELD_START_TKN);

							}
							else//bye bye
								still_reading = false;
							break;
						case IN_SINKS_START:
							// Sinks are only informational; lines up to and including SINKS_END
							// are discarded.
							while((read_line = lnr.readLine())!=null)
							{
								if(read_line.trim().startsWith(SINKS_END_TKN))
									break;
							}
							break;
						case IN_TRACE_START:
							if(fieldname == null)
								throw new MsgException("fieldname should not be null");
							while((read_line = lnr.readLine())!=null)
							{
								String reading = read_line.trim();
								if(reading.startsWith(TRACE_END_TKN))
								{
									//we have all the AsmLines in traceInput.  But they have
									//been added to a Vector in reverse order.  We must reverse
									//to be in the correct order
									Collections.reverse(traceInput);
									//now add traceInput to our data structure and clear the traceInput for
									//further reads
									curr_traceclass = possibly_add(fieldname, traceInput);
									// Clearing is safe either way: a new trace entry holds a
									// clone, and an existing one keeps its own vector.
									traceInput.clear();
									break;
								}
								if(reading.startsWith("-"))//strip the leading marker
									reading = reading.substring(1);
								AsmLine line = convert_string_to_asmline(std, reading);
								if(line != null)
									traceInput.addElement(line);
								else
									throw new MsgException("Unable to locate an AsmLine given by line:\n" + reading);
							}
							// If the file ends before TRACE_END, the partial trace is never added,
							// and the next look-ahead read ends the loop.
							break;
						case IN_STACK_START:
							// Stacks attach to the trace most recently read for the current field,
							// so a stack block before any trace block is an error.
							if(curr_traceclass == null)
								throw new MsgException("Am reading a stack secion and curr_traceclass is null.");
							while((read_line = lnr.readLine())!=null)
							{
								final String reading = read_line.trim();
								if(reading.startsWith(STACK_END_TKN))
								{
									// Deduplicated against the stacks already on this trace and
									// cloned when stored, so the buffer can be cleared next.
									curr_traceclass.possibly_add_stack(stacksInput);
									stacksInput.clear();
									break;
								}
								StringTokenizer st = new StringTokenizer(reading);
								String classdotmeth = st.nextToken();
								if(classdotmeth.startsWith("-"))//strip the no-follow marker
									classdotmeth = classdotmeth.substring(1);
								// After the '-' is stripped, the name is split at its first '.',
								// and the second token is passed as the descriptor for the VM
								// lookup.
								Visitations.VM vm = std.get_VisitedMethod(classdotmeth.substring(0, classdotmeth.indexOf(".")), classdotmeth.substring(classdotmeth.indexOf(".") + 1), st.nextToken());
								stacksInput.addElement(vm);
							}
							break;
					}
					//what will the next line be?
					if((read_line = lnr.readLine())!=null)
					{
						String reading = read_line.trim();
						if(reading.startsWith(SINKS_START_TKN))
							parse_state = IN_SINKS_START;
						else if(reading.startsWith(TRACE_START_TKN))
							parse_state = IN_TRACE_START;
						else if(reading.startsWith(STACK_START_TKN))
							parse_state = IN_STACK_START;
						else if(reading.startsWith(FIELD_END_TKN))
						{
							// Resets so that the next pass, in IN_FIELD_END, reads the following
							// FIELD_START line.
							parse_state = IN_FIELD_END;
							fieldname = null;
							curr_traceclass = null;
						}
						else
							throw new MsgException("Line begin with unexpected token:" + reading);
					}
					else
						still_reading = false;
				}
			}
		}
		catch(MsgException me)
		{
			// Every MsgException here comes after lnr was opened; the number reported is the last
			// line read.
			throw new MsgException("Error while reading file:" + FIELDS_TRACES_AND_STACKS_FILE + "\nLine:" + lnr.getLineNumber() + "\n" + me.getMessage());
		}
		catch(IOException ioe)
		{
			throw new MsgException("Error reading file:" + FIELDS_TRACES_AND_STACKS_FILE + "\nLine:" + (lnr == null ? 0 : lnr.getLineNumber()) + "\n" + ioe.getMessage());
		}
		finally
		{
			try
			{
				if(lnr!=null)
					lnr.close();
			}
			catch(Exception e){}
		}
	}
}
