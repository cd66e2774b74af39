package pac.agent.verifier;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class LocalVars implements Cloneable
{
	Hashtable<Integer, TypeElem> localvars;
	
	LocalVars()
	{
		localvars = new Hashtable <Integer, TypeElem> ();
	}
	
	@SuppressWarnings("unchecked")
	public Object clone() throws CloneNotSupportedException
	{
		LocalVars retval = (LocalVars) super.clone();
		// Hashtable.clone is shallow, so the TypeElem values stay shared between the copies.
		retval.localvars = (Hashtable<Integer, TypeElem>) this.localvars.clone();
		return retval;
	}

	Hashtable<Integer, TypeElem> getLocalVars()
	{
		return localvars;
	}

	/**
	 * Returns 0, 1 (MATCH_AS_SUPER_CLASS) or 2 (NO_MATCH). It stops at the first 2. Only keys
	 * present in both tables are compared, and empty tables give 0.
	 */
	int non_empty_loc_var_match_012(AsmOutput fd, LocalVars loc_vars1)
	{
		Hashtable <Integer, TypeElem> lv1_table = loc_vars1.localvars;
		int match = 0;
		int match0 = 0;
		int match1 = 0;
		Enumeration<Integer> key_enum0 = localvars.keys();
		while (match != 2 && key_enum0.hasMoreElements())
		{	// For each local variable in the 0th traversal
			Integer key0 = key_enum0.nextElement();
			TypeElem elem0 = localvars.get(key0);
			TypeElem elem1 = lv1_table.get(key0);
			if (elem1 != null)
			{	// Both traversals have an element value for entry key0
				// Pairs that are both OBJ_REF with a null object type are skipped and count as
				// neither match kind.
				if (elem0.getType() == PopClass.OBJ_REF
						&& elem1.getType() == PopClass.OBJ_REF
						&& elem0.getObjType() == null
						&& elem1.getObjType() == null)
				{
					match = ((match == 1)? 1 : 0);
					continue; 
				}
				match = PopClass.can_be_same_012(fd, elem1, elem0);
				if (match != 2)
				{
					if (match == 1)
					{
						match1++;
					}
					else
					{
						match0++;
					}
				}
			}
		}
		// If any NO_MATCH, then return NO_MATCH
		if(match != 2)
		{	// No NO_MATCH at this point
			if (match1 > 0)
			{	// ...and at least one of the matches was a MATCH_AS_SUPER_CLASS
				match = 1; // return MATCH_AS_SUPER_CLASS
			}
			else
			{	// ...and no MATCH_AS_SUPER_CLASS
				match = 0;
			}
		}
		return match;
	}
	
	//  Used when loading operand to stack and storing operand to stack
	TypeElem get(int op_code, int index, int type_expected) throws MsgException
	{
		// Throws when the slot is empty, and on a type mismatch when DO_TYPE_CHECKING is on.
		if (index == -1)
		{	// This check should not be necessary
			throw new MsgException("Unable to retrieve local variable at index " + index);
		}
		TypeElem elem = localvars.get(index);
		if (elem != null)
		{
			if (AsmOutput.DO_TYPE_CHECKING)
			{
				if (!PopClass.expectAGotBType(
						op_code,
						type_expected,
						elem.getType()))
				{
					throw new MsgException("Local variable at index " + index 
						+ " is " + PopClass.typesIntToStr(elem.getType())
						+ "\nExpected " + PopClass.typesIntToStr(type_expected));
				}
			}
		}
		else
		{
			throw new MsgException("Unable to retrieve the value stored in local variable at index "
				+ index + ".\nNothing has been stored in this local variable.");			
		}
		return elem;
	}

	void set(AsmLine asmline, int index, TypeElem newval) throws MsgException
	{
		if (index == -1)
		{
			throw new MsgException("Unable to store "
				+ PopClass.typesIntToStr(newval.getType())
				+ " in local variable " + index);
		}
		// Overwriting a slot that holds a constant links the old pusher and the new setter to each
		// other. A null asmline skips this.
		if (asmline != null)
		{	// save who did it
			TypeElem oldval = localvars.get(index);
			if (oldval != null && oldval.getConstVal() != null)
			{	// Then a const is being changed - save it
				AsmLine lastSetter = oldval.getWhoPushed();
				lastSetter.whoChangedMyConst = asmline;
				asmline.IChangedHisConst = lastSetter;
			}
		}
		localvars.put(index, newval);
		newval.lastLocVarIndex = index;
	}
	
	/**
	 * Because of Java type wizardry, a type defined taking up two VeriferTypes
	 * will always be put on the stack or local variable slots in one of 6 ways:
	 * <ul>
	 * <li>long followed by TOP
	 * <li>double followed by TOP
	 * <li>long followed by long
	 * <li>double followed by double
	 * <li>TOP followed by long
	 * <li>TOP followed by double
	 * </ul>
	 * @param asmline
	 * @param index
	 * @param val1 -- the "pretty" type
	 * @param val2 -- the not so pretty type
	 */
	void set(AsmLine asmline, int index, TypeElem val1, TypeElem val2) throws MsgException
	{
		if (index == -1)
		{
			throw new MsgException("Unable to store "
				+ PopClass.typesIntToStr(val1.getType()) + " and " 
				+ PopClass.typesIntToStr(val2.getType())
				+ "in two local variables starting at index " + index);
		}
		if (asmline != null)
		{	// saving who did it
			for (int i = 0; i < 2; i++)
			{
				TypeElem oldval = localvars.get(index + i);
				if (oldval != null && oldval.getConstVal() != null)
				{	// Then a const is being changed - save it
					AsmLine lastSetter = oldval.getWhoPushed();
					lastSetter.whoChangedMyConst = asmline;
					asmline.IChangedHisConst = lastSetter;
				}
			}
		}
		localvars.put(index, val1);
		localvars.put(index + 1, val2);
		val1.lastLocVarIndex = index;
		val2.lastLocVarIndex = index + 1;
	}	
	
	Vector<String> toVector()
	{
		Vector<String> result = new Vector<String>();
		result.add("Local variables:");
		Vector <Integer> indexes = new Vector <Integer> (); 
		Enumeration<Integer> e = localvars.keys();
		while(e.hasMoreElements())
		{
			indexes.addElement(e.nextElement());
		}
		// Hashtable key order is unspecified; sorting gives a stable, ascending dump.
		Collections.sort(indexes);

		Iterator <Integer> it = indexes.iterator();
		while(it.hasNext())
		{
			Integer index = it.next();
			TypeElem locvar = localvars.get(index);
			result.add("  " + index + ": " + locvar.toString());
		}
		return result;
	}
	
	void localVarsDump(AsmOutput fd, String tab)
	{
		Vector<String> vec = this.toVector();
		for (String var_line : vec)
		{
			fd.println(tab + var_line);
		}
	}

}
