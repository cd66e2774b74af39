package pac.agent.verifier;

import java.util.HashSet;
import java.util.Iterator;

public class TypeElem  implements Cloneable{
	private int type;
	private String objType;
	public int lastLocVarIndex; // one less than holder.getLocalsLen(), holds last local variable index.  Need to clear-out the stack if the values lay beyond this range.
	int locVarIndexHavingTaint;
	private String constVal;
	public boolean isTainted;
	public boolean isTainted_always;
	private AsmLine whoPushed;
	public int resource_index;
	public AsmLine who_tainted;
	public TypeElem source_of_taint_typeElem; // For an alarm this is the asm line (objectref/value) that argposdefs thinks corresponds to the taint
	public String source_of_taint_field; // For an alarm this is the field (name) from which the taint came
	public Visitations.VM source_of_taint_vm;
	public String array_came_from_this_field; // this is for arrays like byte[] chars=State.wID_chars;
	public String group_came_from_this_field;
	public TypeElem lf;
	public TypeElem rt;
	/**
	 * Upward links, filled in by setLf/setRt, that taint_all_parents walks. TypeElem does not
	 * override equals(Object) or hashCode, so these sets hold elements by identity.
	 */
	public final HashSet<TypeElem> parents;
	
	/**
	 * If this is true, then the objType for this TypeElem has been altered so that
	 * LibSpec can find the proper class hierarchy for the obJType. 
	 * E.g. objectref.ldc("loadClass") would place this object on the stack. If the 
	 * object instance hadn't been filled in yet for this TypeElem, then
	 * we use the default "java.langObject" as the type. If we then see objectref.loadClass("ClassName")
	 * applied to the TypeElem then we change objType to be ClassName, and we set this to be true.
	 */
	public boolean altered_objType_for_expansion;
	
	/**
	 * Every index field starts at -1 to mean not yet assigned. Both constructors set the same
	 * defaults and must stay in step.
	 */
	public TypeElem(int type, String objType) {
		this.parents = new HashSet<TypeElem>();
		this.type = type;
		this.objType = objType;
		this.lastLocVarIndex = -1;
		this.locVarIndexHavingTaint = -1;
		this.isTainted=false;
		this.isTainted_always=false;
		this.resource_index = -1;
		this.altered_objType_for_expansion=false;
	}
	public void setType(int newType){
		this.type = newType;
	}
	public TypeElem(int type, String objType, String constVal) {
		this.parents = new HashSet<TypeElem>();
		this.type = type;
		this.objType = objType;
		this.constVal = constVal;
		this.lastLocVarIndex = -1;
		this.locVarIndexHavingTaint = -1;
		this.isTainted=false;
		this.isTainted_always=false;
		this.resource_index = -1;
		this.altered_objType_for_expansion=false;
	}
	void setConstVal(String constVal){
		this.constVal = constVal;
	}
	public int getType(){
		return this.type;
	}
	public String getObjType(){
		return this.objType;
	}
	
	public void setObjType(String objType){
		this.objType = objType;
	}
	
	public TypeElem getArrayElemType() throws MsgException{
		TypeElem retval=null;
		int newType;
		String newObjType=null;
		// For NULL the same instance is returned, not a copy, so changes made to the result also
		// change this element.
		if(this.type==PopClass.NULL){
			// the element type is this element itself
			retval=this;
		}
		else if(this.type==PopClass.ARRAY_REF){
			// array: derive the element type from objType
			if(this.objType==null)
				throw new MsgException("No type information was saved for this array. objType is null.");
			// Strips one dimension and keeps the same type code, so "[[I" yields an element whose
			// objType is "[I".
			if(this.objType.startsWith("["))
			{
				newType=this.type; // build a type element for the internal array
				newObjType=this.objType.substring(1);			
			}
			else if(this.objType.equals("Z") || this.objType.equals("C")  || this.objType.equals("B") ||this.objType.equals("S"))
				newType=PopClass.SINGLE_WORD_1;
			else if(this.objType.equals("I") )
				newType=PopClass.INT;
			else if(this.objType.equals("F") )
				newType=PopClass.FLOAT;
			else{
				newType=PopClass.OBJ_REF; // e.g. javax.crypto.KeyGenerator
				newObjType=this.objType;
			}			
			// Z, C, B and S all map to one code and leave objType null. Any other descriptor
			// without '[' is kept whole as objType.
			retval=new TypeElem(newType, newObjType); // Build a  new TypeElem out of the items taken out of the descriptor
		}
		else{
			throw new MsgException("Unable to return an array element for type:"+PopClass.typesIntToStr(this.type)+"\nThe type is not an array");
		}
		return retval;
	}
	
	public boolean equals(TypeElem b, int debugLevel){
		boolean retval=false;
		// ALTER_BYTE_CODE switches to comparing the pushing instruction by identity. Otherwise
		// the type code and objType must match, and two null objTypes count as equal.
		if( (debugLevel & AsmOutput.ALTER_BYTE_CODE)==AsmOutput.ALTER_BYTE_CODE){
			// compare by the line that pushed the element
			if( this.whoPushed == b.whoPushed)
				retval=true;
			else
				retval=false;
		}
		else {
			if( this.type == b.type){
				if(this.objType==null && b.objType==null)
					retval = (this.type == b.type);
				else
					if(this.objType!=null && b.objType !=null && this.objType.equals(b.objType))
						retval=true;
					else
						retval=false;
			}
				
			else
				retval=false;
		}
		return retval;
	}
		
	String getConstVal(){
		return constVal;
	}
	public AsmLine getWhoPushed(){
		return this.whoPushed;
	}
	
	public Object clone() throws CloneNotSupportedException{
		Object clone;
		
		// Shallow copy: lf, rt, whoPushed and the parents set are shared with the original, so
		// adding a parent to one shows in both.
		clone = super.clone();  
		return clone;
	}

	private void add_blanks(StringBuffer buf, int numBlanks){
		String BLANKS="                                                                                            ";
		// Capped at the length of BLANKS so that a very deep tree cannot make substring throw.
		buf.append(BLANKS.substring(0, numBlanks>BLANKS.length()?BLANKS.length():numBlanks));
	}

	private String super_toString(){
		String ID = super.toString();
		// Keeps only '@' and the identity hash, with a leading space, e.g. " @1b6d3586".
		ID = " "+ID.substring(ID.indexOf("@"));
		return ID;
	}
	private void recurse(StringBuffer buf ,int indentLen, TypeElem elem){
		 // A node with no pushing instruction ends its branch, and nothing beneath it is printed.
		 if(elem == null || elem.whoPushed==null)
				return;
		 String opcodename=elem.whoPushed.getOpcodeName();
		 
		 
		 buf.append(opcodename);
		 int extra_indent=0;
		 if(elem.isTainted_always){
			 buf.append("XX"); 
			 extra_indent=3;
		 }
		 else if (elem.isTainted){
			 buf.append("X"); 
			 extra_indent=2;
		 }
		 else
			 extra_indent=1;

		 buf.append(" ");
		 if(elem.rt != null || elem.lf != null){
			
			// Children line up after the opcode, its taint marker and the space. At indent 0, a
			// tainted "IADD" places its children at column 4+2=6.
			int childIndent_pos = indentLen + opcodename.length()+extra_indent;
			if(elem.rt != null){
				// The right child continues on the same line, and the left child starts a new line
				// at the child column.
				recurse(buf, childIndent_pos, elem.rt);
			}
			 
			if(elem.lf != null){
				buf.append("\n");
				add_blanks(buf, childIndent_pos);
				recurse(buf, childIndent_pos, elem.lf);
			}
		 }
	}
	String getTree_asString(String indent){
		String retval;
		// Returns null for an element with no pusher or no children, so text is produced only for
		// real trees.
		if(this.whoPushed == null)
		 retval = null;
		else if(this.lf==null && this.rt==null)
			retval = null;
		else{
			StringBuffer buf = new StringBuffer();
			buf.append(indent);
			recurse(buf, indent.length(), this);
			retval = buf.toString();
		}
		return retval;
	}
	
	protected void setWhoPushed(AsmLine line){
		this.whoPushed = line;
	}
	
	protected void setLf(TypeElem child){
		this.lf = child;
		// child must not be null. Recording this as its parent is what lets taint_all_parents
		// reach this element.
		child.parents.add(this);
	}

	protected void setRt(TypeElem child){
		this.rt = child;
		child.parents.add(this);
	}


	private void taint_all_parents_recursive(final HashSet<TypeElem> done_bucket, TypeElem elem, boolean non_permanent_taint,  boolean permanent_taint){
		// The visited set stops the walk at shared ancestors or parent cycles. The starting
		// element itself is never marked, only its ancestors.
		if(done_bucket.add(elem)){
			Iterator<TypeElem> it = elem.parents.iterator();
			while(it.hasNext()){
				TypeElem p_elem = it.next();
				if(non_permanent_taint)
					p_elem.isTainted=true;
				if(permanent_taint)
					p_elem.isTainted_always=true; // elements that must remain tainted even if a constant value is collapsed since the source is tainted.
				taint_all_parents_recursive(done_bucket, p_elem, non_permanent_taint,  permanent_taint);
			}
		}
	}
	
	public void taint_all_parents(boolean non_permanent_taint,  boolean permanent_taint){
		HashSet<TypeElem> done_bucket = new  HashSet<TypeElem>();
		taint_all_parents_recursive(done_bucket, this, non_permanent_taint, permanent_taint);
	}

	private boolean recursive_child_isTainted(TypeElem type_elem){
		boolean retval;
		// True if this element or any descendant through lf or rt carries either taint flag. The
		// search stops at the first hit.
		retval = type_elem.isTainted | type_elem.isTainted_always;

		if(!retval && type_elem.lf != null){
			retval = recursive_child_isTainted(type_elem.lf);
		}
		if(!retval && type_elem.rt != null){
			retval = recursive_child_isTainted(type_elem.rt);
		}
		return retval;
	}
	public boolean get_isTainted(){
		boolean retval;
		retval = recursive_child_isTainted(this);
		return retval;
	}
	
	public String toString(){
		String retval;
		retval = PopClass.typesIntToStr(this.type) + (this.objType==null? "":"("+this.objType+")");
		if(this.constVal != null)
			retval += "{"+this.constVal+"}";
		
		// One X for any taint, and a second X when the taint is permanent.
		if( (this.isTainted|this.isTainted_always) ){
			retval+="X";
			if(this.isTainted_always)
				retval+="X";
		}
		retval+=super_toString();
		return retval;
	}
}
