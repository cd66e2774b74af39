package pac.agent.tracktaint;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import pac.agent.verifier.AsmLine;
import pac.agent.verifier.MsgException;
import pac.agent.verifier.TypeElem;
import pac.agent.verifier.VerifierClassNode;
import pac.agent.verifier.Visitations;
import pac.org.objectweb.asm.Opcodes;
import pac.org.objectweb.asm.tree.MethodNode;

/**
 * Taint analysis over every class and method that Visitations knows about. Taint is stored as the
 * isTainted flag on the TypeElems of each AsmLine's merged stack and local-variable sets.
 */
public class TrackConst
{
	/**
	 * Static, so it is shared by all instances. clear_all_tainted_elems replaces it rather than
	 * emptying it.
	 */
	static HashSet <String> tainted_int_fields = new HashSet <String> ();

	/**
	 * Matched against the instruction's class name + "." + method name, so it must keep that
	 * slash-and-dot form.
	 */
	private final String ANDROID_RESOURCE = "pkg1/A.gps_position";
	private boolean first_time = true;
	
	// Track all uses of "ANDROID_RESOURCE" (above)
	void track_taint(Visitations visitations) throws MsgException
	{
		// A second or later run first resets all flags and the field set, so taint from an earlier
		// run cannot leak in.
		if (first_time)
		{
			first_time = false;
		}
		else
		{	// On 2nd or more entry, Clear all tainted Elems
			clear_all_tainted_elems(visitations);
		}
		// search for taint (track it) while new taint is found
		boolean new_taint_found;
		// Set new_taint_found to true when a method that is called
		// contains taint sources/sinks and needs to be analyzed, or
		// when a taint source is found in it's body
		new_taint_found = search_for_calls_to_android_resource_methods(visitations);
		// Fixpoint loop. Every search returns true only when it adds a flag, a field or a
		// tainted-return method, so the loop ends once a pass adds nothing.
		while (new_taint_found)
		{
			// search for 
			// 1) return instructions that return "tainted_ints"
			// 2) calls to user methods that pass "tainted" parameter(s)
			// 3) calls to user methods that return "tainted_ints"
			// so new taint can be tracked
			new_taint_found = search_for_return_tainted_ints_instructions(visitations);
			// Call sites can only be marked after their callee is known to return taint, so this
			// step waits on the return search.
			if (new_taint_found)
			{	// if 1) find new "tainted_ret" method(s), then
				// 2) search for calls to new "tainted_ret" method(s)
				new_taint_found = search_for_calls_to_methods_returning_tainted_ints(visitations);
			}
			if (search_for_calls_with_tainted_params(visitations))
			{
				new_taint_found = true;
			}
			if (search_for_set_fields(visitations))
			{
				new_taint_found = true;
			}
			if (search_for_get_fields(visitations))
			{
				new_taint_found = true;
			}
		}
		// Runs once, after the fixpoint, so it sees the final taint.
		Propagation props = new Propagation(); 
		props.collect_propagations(visitations);
		props.add_who_called();
		props.display_propagations();
	}
	
	/**
	 * Resets every stack and local-variable TypeElem and each method's returns_taint. On
	 * MsgException it prints and returns, leaving earlier methods cleared and later ones not.
	 */
	private void clear_all_tainted_elems(Visitations visitations)
	{
		try
		{
			tainted_int_fields = new HashSet <String> ();
			for(VerifierClassNode cn : visitations.getMyClassNodes())
			{
				for(MethodNode mn : visitations.getMethods(cn))
				{
					visitations.get_VisitedMethod(cn, mn).returns_taint = false;
					Vector asmlines = visitations.getAsmLinesOfMethod(cn, mn);
					for (Object asmline_obj : asmlines)
					{
						AsmLine asmline = (AsmLine) asmline_obj;
						for (Vector v: asmline.stackSet)
						{
							for(Object elem : v)
							{
								TypeElem elem_obj = (TypeElem) elem;
								elem_obj.isTainted = false;
							}
						}
						Enumeration e = asmline.locVarsSet.keys();
						while (e.hasMoreElements())
						{
							Vector localVars = asmline.getMergedLocVarElementAt(
								(Integer) e.nextElement());
							for(Object elem : localVars)
							{
								TypeElem elem_obj = (TypeElem) elem;
								elem_obj.isTainted = false;
							}
						}
					}
				}
			}
		}
		catch(MsgException mex)
		{
			System.out.println("Unable to clear TypeElems of \"trust\"\n" + mex.toString());
		}
	}
	
	/**
	 * 
	 * @param visitations
	 * @return true when new "tainted_int_fields" are discovered; otherwise returns false
	 * @throws MsgException
	 */
	private boolean search_for_set_fields(Visitations visitations) throws MsgException
	{
		boolean new_taint_fld_set_found = false;
		for(VerifierClassNode cn : visitations.getMyClassNodes())
		{
			for(MethodNode mn : visitations.getMethods(cn))
			{
				Vector asmlines = visitations.getAsmLinesOfMethod(cn, mn);
				for (Object asmline_obj : asmlines)
				{
					AsmLine asmline = (AsmLine) asmline_obj;
					// TODO check to make certain that field is declared locally (not inherited)
					if ((asmline.getOpcode() == Opcodes.PUTFIELD
							|| asmline.getOpcode() == Opcodes.PUTSTATIC)
							&& "I".equals(asmline.getDescriptor()))
					{
						// Stack set 0 is taken as the value being stored. Taint on any merged
						// alternative taints the store.
						Vector setFieldStack = asmline.getMergedStackSetAt(0);
						boolean is_tainted = false;
						for (Object stack_top : setFieldStack)
						{
							if (((TypeElem)stack_top).isTainted)
							{
								is_tainted = true;
							}
						}
						if (is_tainted)
						{	// This would set a tainted field.  Save it
							// The key is the instruction's class name, which is the same key
							// search_for_get_fields looks up.
							String CPath = asmline.getClassName();
							// add returns false for a class already recorded, so only new entries
							// count as progress.
							if (tainted_int_fields.add(CPath))
							{
								new_taint_fld_set_found = true;
							}
						}
					}
				}
			}
		}
		return new_taint_fld_set_found;
	}
	
	/**
	 * 
	 * @param visitations
	 * @return true when new "trust" values are found; otherwise, false
	 * @throws MsgException
	 */
	private boolean search_for_get_fields(Visitations visitations) throws MsgException
	{
		boolean new_trust_found = false;
		for(VerifierClassNode cn : visitations.getMyClassNodes())
		{
			for(MethodNode mn : visitations.getMethods(cn))
			{
				Vector asmlines = visitations.getAsmLinesOfMethod(cn, mn);
				for (Object asmline_obj : asmlines)
				{
					AsmLine asmline = (AsmLine) asmline_obj;
					if (asmline.getOpcode() == Opcodes.GETFIELD
							|| asmline.getOpcode() == Opcodes.GETSTATIC)
					{
						if ("I".equals(asmline.getDescriptor()))
						{
							// Any int get on a recorded class is treated as tainted.
							if( tainted_int_fields.contains(asmline.getClassName()) )
							{	// found a get field that retrieves a field we last set.
								// The fetched value shows up on the stack of the following line.
								// If this is the last line, Vector.get throws
								// ArrayIndexOutOfBoundsException.
								AsmLine pureNontainted = 
									(AsmLine) asmlines.get(1 + asmlines.indexOf(asmline));
								Vector stackVec = pureNontainted.getMergedStackSetAt(0);
								for (Object elem : stackVec)
								{
									TypeElem elem_obj = (TypeElem) elem;
									// Only untainted elems count, so a repeat pass reports no
									// progress.
									if (!elem_obj.isTainted)
									{
										elem_obj.isTainted = true;
										new_trust_found = true;
									}
								}
							}
						}
					}
				}
			}
		}
		return new_trust_found;
	}
	
	private boolean search_for_calls_to_android_resource_methods(Visitations visitations) throws MsgException
	{
		boolean new_taint = false;
		// Search for calls to the android resource method that return ints
		for(VerifierClassNode cn : visitations.getMyClassNodes())
		{
			for(MethodNode mn : visitations.getMethods(cn))
			{
				Vector asmlines = visitations.getAsmLinesOfMethod(cn, mn);
				for (Object asmline_obj : asmlines)
				{
					AsmLine asmline = (AsmLine) asmline_obj;
					if ((asmline.getOpcode() == Opcodes.INVOKEVIRTUAL)
						&& ANDROID_RESOURCE.equals(
								asmline.getClassName() + "." + asmline.getMethodName()))
					{	// Found a call to android.resource method
						// mark call as tainted_int source
						String desc = asmline.getDescriptor();
						// Only int-returning overloads are sources.
						if(desc.endsWith(")I"))
						{	// returns "int" and is "tainted source"
							int offset = asmlines.indexOf(asmline);
							int ret_asmline_pos = 1 + offset;
							AsmLine asmlineAfterCall = 
								(AsmLine) asmlines.get(ret_asmline_pos);
							Vector stackSet_vec = asmlineAfterCall.getMergedStackSetAt(0);
							for (Object elem : stackSet_vec)
							{
								TypeElem elem_obj = (TypeElem) elem;
								elem_obj.isTainted = true;
								// Set even if the elem was already tainted; this search runs once
								// per track_taint call.
								new_taint = true;
							}
						}
					}
				}
			}
		}
		return new_taint;
	}
	
	private boolean search_for_return_tainted_ints_instructions(Visitations visitations) throws MsgException
	{
		boolean new_taint_method_found = false;
		for (VerifierClassNode cn : visitations.getMyClassNodes())
		{
			for(MethodNode mn : visitations.getMethods(cn))
			{	// Search for user methods that return "tainted_ints"
				// Methods already marked are skipped, which keeps this search monotone.
				if( visitations.method_returns_tainted_int(cn, mn) )
					continue; // No need to check - we already know it returns "tainted_int"
				Visitations.VM vm = visitations.get_VisitedMethod(cn, mn);
				Vector asmlines = vm.get_asmlines(); 
				for (Object asmline_obj : asmlines)
				{
					AsmLine asmline = (AsmLine) asmline_obj;
					if (asmline.getOpcode() == Opcodes.IRETURN)
					{	// TODO check to make sure it's an int
						boolean is_tainted = false;
						Vector stackVec = asmline.getMergedStackSetAt(0);
						for (Object stack_top : stackVec)
						{
							if (((TypeElem) stack_top).isTainted)
							{
								is_tainted = true;
							}
						}
						if (is_tainted)
						{	// Found a return instruction that returns "tainted_int";
							vm.returns_taint = true;
							new_taint_method_found = true;
						}
					}
				}
			}
		}
		return new_taint_method_found;
	}
	
	/**
	 * Used to find user defined methods that we have analyzed and determined
	 * that they return tainted_ints
	 * @param visitations
	 * @return
	 * @throws MsgException
	 */
	private boolean search_for_calls_to_methods_returning_tainted_ints(Visitations visitations) throws MsgException
	{
		boolean new_taint = false;
		// Search for calls to methods that return "tainted_ints"
		for(VerifierClassNode my_cn : visitations.getMyClassNodes())
		{
			for(MethodNode my_mn : visitations.getMethods(my_cn))
			{
				Vector asmlines = visitations.getAsmLinesOfMethod(my_cn, my_mn);
				for (Object asmline_obj : asmlines)
				{
					AsmLine asmline = (AsmLine) asmline_obj;
					// ASM orders INVOKEVIRTUAL through INVOKEINTERFACE contiguously, which covers
					// virtual, special, static and interface calls.
					if (asmline.getOpcode() >= Opcodes.INVOKEVIRTUAL
							&& asmline.getOpcode() <= Opcodes.INVOKEINTERFACE)
					{
						String desc = asmline.getDescriptor();
						if(desc.endsWith(")I"))
						{	// Method returns int; Determine if it is a tainted_int
							VerifierClassNode cn = visitations.
								getMyClassNode(asmline.getClassName());
							MethodNode mn = visitations.getMethodNode(cn, 
								asmline.getMethodName(), asmline.getDescriptor());
							// is cn belonging to us?
							boolean taintedRet = visitations.method_returns_tainted_int(cn, mn);
							if (taintedRet)
							{	// Found a tainted_int source
								AsmLine line_after_invoke = 
									(AsmLine) asmlines.get(1 + asmlines.indexOf(asmline));
								Vector stackSet_vec = line_after_invoke.getMergedStackSetAt(0);
								for (Object elem : stackSet_vec)
								{
									TypeElem elem_obj = (TypeElem) elem;
									if(!elem_obj.isTainted)
									{
										new_taint = true;
										elem_obj.isTainted = true;
									}
								}
							}
						}
					}
				}
			}
		}
		return new_taint;
	}
	
	/**
	 * Used to find user defined methods/taint_sinks that are sent "tainted parameters"
	 * @param visitations
	 * @return
	 * @throws MsgException
	 */
	private boolean search_for_calls_with_tainted_params(Visitations visitations) throws MsgException
	{
		boolean new_taint_found = false;
		// iterate through each of my methods looking for invoke instructions
		for(VerifierClassNode my_cn : visitations.getMyClassNodes())
		{
			VerifierClassNode cn = visitations.getMyClassNode(my_cn.name);
			// Classes that getMyClassNode does not resolve by name are skipped.
			if( cn == null )
			{
				continue;
			}
			else
			{
				for(MethodNode mn : visitations.getMethods(cn))
				{
					Vector asmlines = visitations.getAsmLinesOfMethod(cn, mn);
					for (Object asmline_obj : asmlines)
					{
						AsmLine asmline = (AsmLine) asmline_obj;
						if (asmline.getOpcode() >= Opcodes.INVOKEVIRTUAL
								&& asmline.getOpcode() <= Opcodes.INVOKEINTERFACE)
						{	// Found a call to a method
							String desc = asmline.getDescriptor();
							// get all the parameter types
							String param = AsmLine.reverseDescriptor(desc);
							// Counts every parameter, not only ints, so the index matches the
							// callee's parameter position.
							int index_of_param = 0;
							int pos_in_desc = index_of_int_param(param,0);
							boolean do_it = true;
							boolean first_one = true;
							while( pos_in_desc != -1 && do_it)
							{
								char ch = param.charAt(pos_in_desc);
								if (ch == 'I' && param_is_tainted(asmline, index_of_param))
								{	// Found a parameter that is "tainted"
									if (first_one)
									{
										first_one = false;
										// Resolved once per call, on the first tainted int
										// parameter. On failure the rest of this call's parameters
										// are skipped.
										if (!visitations.find_and_set_visited_method(
											asmline.getClassName(),
											asmline.getMethodName(),
											asmline.getDescriptor()))
										{
											do_it = false;
										}
									}
									if (do_it && visitations.taint_called_method_param(index_of_param))
									{	// The called method's parameter was not tainted before
										new_taint_found = true;
									}
								}
								// Prepare for next call
								index_of_param++;
								pos_in_desc = index_of_int_param(param,pos_in_desc);
							}
						}
					}
				}
			}
		}
		return new_taint_found;
	}
	
	/**
	 * Given an asmline (that calls a method), determine if the parameter at index i is "tainted"
	 * @param asmline
	 * @param i
	 * @return true if the i'th parameter is "tainted", otherwise false
	 * @throws MsgException
	 */
	static boolean param_is_tainted(AsmLine asmline, int i) throws MsgException
	{
		boolean param_is_tainted = false;
		if(asmline.stackSet.size() > i)
		{
			Vector stackVec = asmline.getMergedStackSetAt(i);
			for (Object stack_top : stackVec)
			{
				if (((TypeElem) stack_top).isTainted)
				{
					param_is_tainted = true;
				}
			}
		}
		else
		{
			throw new MsgException("Unable to determine if parameter:" 
				+ i + " sent to " + asmline.getClassName() + " "
				+ asmline.getMethodName() + " is \"tainted\"");
		}
		return param_is_tainted;
	}
	
	/**
	 * Given a type descriptor starting at index start, return an index that speaks to the
	 * location of next parameter in the type descriptor.  No prior check to see if matching
	 * parameter count is made - caller should have been checked.
	 * Examples:
	 * index_of_int_param("([ILjava/lang/String;[I)I",0) returns index = 1 (the beginning of "[I"
	 * "([ILjava/lang/String;[I)I".substring(1) returns "[ILjava/lang/String;[I)I"
	 * index_of_int_param("([ILjava/lang/String;[I)I",1) returns index = 3 (the parameter "Ljava/lang/String;"
	 * "([ILjava/lang/String;[I)I".substring(3) returns "Ljava/lang/String;[I)I"
	 * @param desc
	 * @param start
	 * @return  -index is -1, no more parameters
	 *          -otherwise, the index into desc of the first char of the next parameter
	  */
	static int index_of_int_param(String desc, int start)
	{
		int index = start;
		if(index == 0)
		{
			index = 1;
		}
		else if (desc.charAt(index) == '[' 
			|| desc.charAt(index) == 'L')
		{	// non scalar parameter
			while (desc.charAt(index) == '[') index++;
			if (desc.charAt(index) == 'L')
			{	// array of non-scalar element type
				while (desc.charAt(index) != ';') index++;
			} // Otherwise, it's a scalar array element type
			index++;
		}
		else
		{	// simple int parameter
			index++;
		}
		if (desc.charAt(index) == ')')
		{	// end of method params
			index = -1;
		}
		return index;
	}
	
	/**
	 * Used for TESTING
	 * @param args
	 */
	public static void main(String args[])
	{
		TrackConst test = new TrackConst();
		String str = "([[[I[Ljava/lang/String;I)V";
		int index = 0;
		while ((index = TrackConst.index_of_int_param(str,index)) != -1)
		{
			System.out.println(str.substring(index));
		}
	}
}
