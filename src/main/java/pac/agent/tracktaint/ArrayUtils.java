package pac.agent.tracktaint;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import pac.agent.verifier.AsmLine;
import pac.agent.verifier.PopClass;
import pac.agent.verifier.TypeElem;
import pac.org.objectweb.asm.Opcodes;
import pac.org.objectweb.asm.Type;
import pac.org.objectweb.asm.tree.LocalVariableNode;
import pac.org.objectweb.asm.tree.MethodNode;

/**
 * Helpers that trace an array store back to where its array reference came from.
 */
public class ArrayUtils {
	
	/**
	 * Result layout is {Boolean, Integer, AsmLine}. true with an argument key means a method
	 * argument; false with a local key means a local variable. A GETSTATIC gives true with -1 and
	 * a fresh array gives false with -1. The AsmLine is the line that produced the array. The list
	 * is empty when the origin was not found.
	 */
	public static ArrayList assignsToArray(final AsmLine asmLine , final Hashtable<Integer, Vector<TypeElem>> argTypeElemsMap, final Vector<AsmLine> asmLines, final String method) {
		// stackSet is the stack before the store, which ends with arrayref, index, value. With
		// five entries, aastore has arrayref at 5-3=2.
		final int stackIndex_of_arrayref_and_value_ = findLhsIndex(asmLine);		
		
		// aastore ( arrayref index value )
		Vector<TypeElem> arrayref_and_value_ = asmLine.stackSet.get(stackIndex_of_arrayref_and_value_);
		final TypeElem arrayref = arrayref_and_value_.get(0);
		
		if( arrayref.getType() != PopClass.ARRAY_REF ) 
			System.err.println("Warning -- Asmline," + asmLine + ",has lhst," + arrayref + ",expected array-ref. first line," + asmLines.get(0) + ",method," + method + ",lhs stack"
					 + "," + asmLine.stackSet );
				
		ArrayList vr = checkAsmLineRefersActualArgs(arrayref, asmLine.locVarsSet, argTypeElemsMap); // {bool, int, AsmLine}
		if( vr.size() > 0 ) { // refers to a method argument
			// lhs refers to actual method arg
			vr.add(2, asmLine); // the aastore is the value assigned to the array			
			return vr;
		}
		
		// array-ref is defined within the method's body .. we somehow have to determine who defined
		// it in between the first upto the asmline.type line
		int index_of_newarray_ = findWhoPushed( arrayref, stackIndex_of_arrayref_and_value_, asmLines.indexOf(asmLine), asmLines);
		if( index_of_newarray_ >= 0) {
			AsmLine newarray_ = asmLines.get(index_of_newarray_);
			int opc = newarray_.getOpcode();
			assert vr.size() == 0; // assert not initialized
			
			if( opc == Opcodes.GETFIELD || opc == Opcodes.GETSTATIC  ) {
				if( opc == Opcodes.GETFIELD ) { // also get the asm line that refers getfields owner
					AsmLine referredAsmLine = newarray_;	
					vr = checkAsmLineRefersActualArgs(
							referredAsmLine.stackSet.get(referredAsmLine.stackSet.size()-1).get(0),
							referredAsmLine.locVarsSet, argTypeElemsMap);			
					
					if( vr.size() == 0 ) { // need to find which getfield-asm line assigned the array 
						// could be multiple getfields followed by iaadd followed by aastore					
						boolean found=false; // assume not found, unless we find otherwise
						// Walks back through consecutive GETFIELD lines, checking each one's
						// object operand on top of the stack.
						referredAsmLine = asmLines.get(--index_of_newarray_); // next getfield
						while( referredAsmLine.getOpcode() == Opcodes.GETFIELD && index_of_newarray_ >= 0 ) {
							vr = checkAsmLineRefersActualArgs(referredAsmLine.stackSet.get(referredAsmLine.stackSet.size()-1).get(0),
									referredAsmLine.locVarsSet, argTypeElemsMap);		
							if( vr.size() > 0 ) {
								found=true;
								newarray_ = referredAsmLine;
								break;
							}	
							referredAsmLine = asmLines.get(--index_of_newarray_);							
						}
						
						if( !found ) {
							System.err.println("Warning -- could not determine which field is assigned by,"
									+ asmLine + ",method," + method + "," + newarray_);
						
							// Placeholder field marker with index 0, used when no owner could be
							// matched.
							vr.add(0, true);			
							vr.add(1, 0);
						}
					}
				}
		
				// as far as variable names (i.e. aload x) are concerned it does not matter which getfield 
				// we pick since we just check if aastore refers to method arguments
				if( opc == Opcodes.GETSTATIC ) { 
					// GETSTATIC has no owner object, so -1 marks it. helperGetFieldInfo then
					// prints the line's name and descriptor.
					vr.add(0, true);
					vr.add(1, -1);					
				}
				
				// Requires vr to hold exactly two entries here.
				vr.add(2, newarray_);
				
				return vr;
			}
			
			// newarray, anewarray, multianewarray instead of newarray_ might be 'load index' (ie load argument or local var)
			if( opc == Opcodes.NEWARRAY || opc == Opcodes.MULTIANEWARRAY || opc == Opcodes.ANEWARRAY ) { 
				// check correctness
				final TypeElem[] pushes = newarray_.getPopClass().getPushes();
				assert pushes != null;
				assert pushes.length == 1;			
			
				// The new array only exists after the instruction, so the following line's locals
				// are searched.
				final AsmLine referredAsmLine = asmLines.get(index_of_newarray_+1);				
				vr = checkAsmLineRefersActualArgs(pushes[0], referredAsmLine.locVarsSet, argTypeElemsMap);
				if( vr.size() == 0 ) {
					vr.add(0, false);
					vr.add(1, -1);
					vr.add(2, newarray_);
				} else {					
					vr.add(2, newarray_);				
				}

				return vr;
			}
			
			assert opc == Opcodes.ALOAD;
			if (opc == Opcodes.ALOAD ) {				
				final AsmLine referredAsmLine = asmLines.get(index_of_newarray_+1);
				vr = checkAsmLineRefersActualArgs(referredAsmLine.stackSet.get(referredAsmLine.stackSet.size()-1).get(0),
												  referredAsmLine.locVarsSet, argTypeElemsMap);
				if( vr.size() == 0 ) 
					System.err.println("load" + "Check " + asmLine + " nextline " + referredAsmLine + " method, " + method);
				else vr.add(2, newarray_); // front has ALOAD
				
				return vr;
			}
			
			System.err.println("Error -- assignsToArray .. Should not be here. asmline " + asmLine + " method " + method + ",first line," + asmLines.get(0) + ", who-pushed line," + newarray_);
		}else {
			System.err.println("Error -- assignsToArray Could not find who pushed: " + asmLine + " method: " + method + ",first line," + asmLines.get(0));
		}			
		
		return vr;
	}
	
	
	/**
	 * Walks backwards from startingLine, tracking ref at stack slot index. Returns {1, line} for
	 * the line that pushed ref or ALOADed past the tracked depth. Returns {0, line} when that slot
	 * holds a different element, e.g. after AALOAD or CHECKCAST.
	 */
	private static ArrayList<Integer> wasItPushed(TypeElem ref, int index, int startingLine, Vector<AsmLine> asmLines ) {
		ArrayList<Integer> result = new ArrayList<Integer>();
		
		for(int i=startingLine; i >= 0 ; i--) {
			AsmLine asmline = asmLines.get(i);
			int opc = asmline.getOpcode();
			boolean nextline_and_index_updated = false;
			
			TypeElem pushes[] = asmline.getPopClass().getPushes() ;
			for( int j = 0; j < pushes.length; j++) {
				if( pushes[j] == ref ) {
					// find the index of the variable corrsponding to ref
					if( opc ==  Opcodes.INVOKEINTERFACE ) {
						Type[] args = Type.getArgumentTypes(asmline.getDescriptor());
						// Continues through the call's receiver. With four stack entries and two
						// arguments, the receiver sits at 4-2-1=1.
						index = asmline.stackSet.size() - args.length - 1 ;
						ref = asmline.stackSet.get(index).get(0);
						nextline_and_index_updated = true;											
					}else if( opc == Opcodes.INVOKESTATIC && Type.getArgumentTypes(asmline.getDescriptor()).length > 0 ) {
						Type[] args = Type.getArgumentTypes(asmline.getDescriptor());						
						if( (asmline.stackSet.size()-args.length) >= 0) {
							// Static calls have no receiver, so the first argument slot is
							// followed instead.
							index = asmline.stackSet.size() - args.length;
							ref = asmline.stackSet.get(index).get(0);
							nextline_and_index_updated = true;
						}
					}else if( opc == Opcodes.INVOKEVIRTUAL ) {
						Type[] args = Type.getArgumentTypes(asmline.getDescriptor());						
						index = asmline.stackSet.size() - args.length - 1;
						ref = asmline.stackSet.get(index).get(0);
						nextline_and_index_updated = true;
					}else {					
						result.add(0, 1);
						result.add(1, i);					
						return result;
					}				
				}					
			}
			
			if(!nextline_and_index_updated) {			
				// asmline didnt affect on the index
				if( opc == Opcodes.DUP ) {
					if( asmline.stackSet.get(asmline.stackSet.size()-1).get(0) == ref) 
						index = asmline.stackSet.size() - 1;						
				} else if ( opc == Opcodes.DUP_X2 ) {
					int up_bound = asmline.stackSet.size();
					// These instructions insert the duplicate below other slots, so the tracked
					// slot moves down.
					if( up_bound - 2 <= index && index <= up_bound ) {
						index--;
						if( ref != asmline.stackSet.get(index).get(0) )
							System.err.println("Error -- dup_x2 expected " + ref + " at index " + index);
					}						
				}	else if( opc == Opcodes.DUP2_X2 ) {
					int up_bound = asmline.stackSet.size() + 1;
					if( up_bound - 3 <= index && index <= up_bound ) {
						index-=2; // should save.					
						if( ref != asmline.stackSet.get(index).get(0) )
							System.err.println("Error -- dup2_x2 expected " + ref + " at index " + index);
					}					
				} else {
					if(asmline.stackSet.size() > index && asmline.stackSet.get(index).get(0) != ref ) {
						if( asmline.getOpcode() != Opcodes.AALOAD && opc != Opcodes.CHECKCAST ) 
							System.err.println("Warning -- wasItPushed opcode is not aaload but asmline pushes ref, " + asmline);
						// what was loaded was not what we are looking for
						result.add(0, 0);
						result.add(1, i);						
						return result;
					}else if(asmline.stackSet.size() <= index) {
						// aload, aload_0 .. aload_3
						if( opc == Opcodes.ALOAD || opc == 42 || opc == 43 || opc == 44 || opc == 45 ) {
							result.add(0, 1);
							result.add(1, i);
							return result;
						}
					}
				}
			}
		}
		
		System.err.println("ERROR -- wasItPushed should not be here");
		return result;
	}
	
	// find as far back as the first asmline whether it points to AssignsToArray asm 
	private static int findWhoPushed(TypeElem lhs_ret, int lhs_index, int lastAsmLine, Vector<AsmLine> asmLines) {
		ArrayList<Integer> pushed = wasItPushed(lhs_ret, lhs_index, lastAsmLine, asmLines );
	
		if(pushed.get(0) == 1) {
			return pushed.get(1);
		} else { // not pushed			
			int next_line = pushed.get(1);
			
			while(next_line >= 0 ) {
				AsmLine next_asmline = asmLines.get(next_line);
				
				if( next_asmline.getOpcode() == Opcodes.AALOAD || next_asmline.getOpcode() == Opcodes.CHECKCAST ) {
					if( next_asmline.getOpcode() == Opcodes.AALOAD ){ // find the array of object/object-array	
												
						// AALOAD pops arrayref and index, so the array sits two below the top.
						int lhs_index_of_local_variable = next_asmline.stackSet.size() - 2;						
						TypeElem local_variable = next_asmline.stackSet.get(lhs_index_of_local_variable).get(0);
						
						if (local_variable.getType()==PopClass.ARRAY_REF ) {						
							// find who assigned it							
							pushed = wasItPushed(local_variable, lhs_index_of_local_variable, next_line - 1, asmLines);						
							next_line = pushed.get(1);						
							if( pushed.get(0) == 1 ) { // found who pushed it
								return pushed.get(1);
							}							
						} else { // an array operand of no array type can't be followed
							return -1;
						}												
					}
					
					if( next_asmline.getOpcode() == Opcodes.CHECKCAST ) { // else must be CHECKCAST
						// CHECKCAST's operand is on top of the stack.
						int lhs_index_of_local_variable = next_asmline.stackSet.size() - 1;						
						TypeElem local_variable = next_asmline.stackSet.get(lhs_index_of_local_variable).get(0);						

						// find who assigned it							
						pushed = wasItPushed(local_variable, lhs_index_of_local_variable, next_line - 1, asmLines);						
						next_line = pushed.get(1);						
						if( pushed.get(0) == 1 ) { // found who pushed it
							return pushed.get(1);
						}		
					}
				}						
				else if( next_asmline.getOpcode() == Opcodes.ALOAD ) {
					return pushed.get(1);															
				}else {
					System.err.println("Error --  got asm line: " + next_asmline + " expected aload");
					return -1;
				}				
			}
		}
		System.err.println("ERROR -- findWhoPushed: Should never reach here");
		return -1;
	}
	
	
	
	/*
	 *  checks if lhs_ret (together with its origins) pushed an array which is also
	 *  an argument or a local variable corresponding to an argument.
	 */
	private static ArrayList checkAsmLineRefersActualArgs(TypeElem lhs_ret, Hashtable<Integer, Vector<TypeElem>> locVarsSet,
			Hashtable<Integer, Vector<TypeElem>> argSet) {
		// Arguments are checked first, so a reference that is both an argument and a local is
		// reported as an argument.
		ArrayList result = new ArrayList();
		
		Integer lhs_index_of_argtypeelem = existsTypeElemInMap( lhs_ret, argSet);
		boolean is_arg = lhs_index_of_argtypeelem != null;
		
		// check first if is actually defined as a method arg
		if( is_arg ) {
			result.add(is_arg);		// lhs_ret refers to actual method arg
			result.add(lhs_index_of_argtypeelem);
			return result;
		}
		
		// otherwise check the local variables that do not just hold an argument
		locVarsSet = filterActualArgs(argSet, locVarsSet);
		
		Integer lhs_index_of_locVarArrayElem = existsTypeElemInMap(lhs_ret, locVarsSet);
		is_arg = lhs_index_of_locVarArrayElem != null;
		
		if( is_arg ) { 
			// Always false here, marking a local rather than an argument.
			result.add(is_arg == false);	// lhs_ret refers to a local variable
			result.add(lhs_index_of_locVarArrayElem);
			return result;
		}		
		
		return result;		
	}
	
	// it is now possible that local vars {this, arg0, ...} actually refer to arguments e.g. 
	// ALOAD 0 PUTFIELD value: we dont want to add {this, arg0} as 'actual args', but {value}
	// it may be possible that locVarsSet.contains(arg.typeElem)
	private static Hashtable<Integer, Vector<TypeElem>>
	  filterActualArgs ( Hashtable<Integer, Vector<TypeElem>> argSet ,
			  			 Hashtable<Integer, Vector<TypeElem>> locVarsSet ) 
	{
		// Keeps locals whose slot is not an argument, or whose element vector is a different
		// object. This is a reference comparison, not equals.
		Hashtable<Integer, Vector<TypeElem>> namint = new Hashtable<Integer, Vector<TypeElem>>();
		
		for( Integer i : locVarsSet.keySet() )
			if( !argSet.containsKey(i))
				namint.put(i, locVarsSet.get(i));
			else
				if( argSet.get(i) != locVarsSet.get(i))
					namint.put(i, locVarsSet.get(i));	
		
		return namint;
	}	


	/**
	 * Returns the first key whose vector contains arg. Hashtable order is unspecified, so with
	 * several matches the key returned can vary.
	 */
	private static Integer existsTypeElemInMap(TypeElem arg, Hashtable<Integer, Vector<TypeElem>> tuple_locVarsSet_argSet)
	{
		for(Map.Entry<Integer, Vector<TypeElem>> elem : tuple_locVarsSet_argSet.entrySet() )
			if(elem.getValue().contains(arg)) {
				return elem.getKey();
			}
		return null;
	}

	// returns the stack index of the assign-to-array variable
	private static int findLhsIndex(AsmLine asmLine) {
		int opc = asmLine.getOpcode();
		
		// Long and double values take two slots, so the arrayref is one slot deeper.
		if( opc == Opcodes.DASTORE || opc == Opcodes.LASTORE )
			return asmLine.stackSet.size() - 3 - 1;
		
		return asmLine.stackSet.size() - 3;		
	}
	
	
	/**
	 * -1 is the marker set for GETSTATIC and fresh arrays. Any other out-of-range index prints
	 * nothing.
	 */
	public static String helperGetFieldInfo(int field_as_int, List<LocalVariableNode> lvnodes, AsmLine asmLine ){
		if( field_as_int >= 0 && field_as_int < lvnodes.size() )
			return ", " + lvnodes.get(field_as_int).name + ", " + lvnodes.get(field_as_int).desc;
		else if (field_as_int == -1)
			return ", " + asmLine.getMethodName() + ", " + asmLine.getDescriptor();
		else return "";
	}

	public static void debugEmptyAsmLines(Vector<AsmLine> alines, MethodNode m, String method_fully_qualified) {
		String str = "";
		boolean native_ = false, abstract_ = false;
		
		if((m.access & Opcodes.ACC_NATIVE) > 0) {str += "native "; native_ = true;}
		if((m.access & Opcodes.ACC_ABSTRACT) > 0) {str += "abstract "; abstract_=true;}
		
		// Native and abstract methods have no code, so an empty line list is expected for them and
		// not reported.
		if(!abstract_ && !native_)
			System.err.println(str+"method has 0 asmlines: " + method_fully_qualified );
	}

}
