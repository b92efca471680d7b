/**
 * Variable name, value and persistence flag; clone copies these fields into a new object.
 */
public class Variable implements Cloneable {
    // Whether the value is persisted
    public boolean bPersist = false;  
    public String strVarName = "";
    public String strVarValue = "";

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
