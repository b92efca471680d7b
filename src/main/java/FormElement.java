public class FormElement implements Cloneable {
    // Whether to include this element in the submitted data
    public boolean bIncludeInSubmit = false; 
    public String strFormEleName = "";
    public String strFormEleValue = "";

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
