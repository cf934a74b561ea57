/*
 * Parses a reference string of the form $step.field into its first two dot-separated parts; the
 * step key keeps its $ sign.
 */
package dalvavo.ai;

public class VariableReference
{

    private String stepKey;

    private String field;

    public VariableReference(String stepKey, String field)
    {
        this.stepKey = stepKey;
        this.field = field;
    }

    /**
     * Example: "$a.b.c" gives stepKey "$a" and field "b", with deeper parts dropped; a string
     * without a leading $ or without a dot gives null.
     */
    public static VariableReference parse(String reference)
    {
        if (reference.startsWith("$"))
        {
            String[] parts = reference.split("\\.");
            if (parts.length >= 2)
            {
                return new VariableReference(parts[0], parts[1]);
            }
        }
        return null;
    }

    public void setStepKey(String stepKey)
    {
        this.stepKey = stepKey;
    }

    public String getStepKey()
    {
        return stepKey;
    }

    public void setField(String field)
    {
        this.field = field;
    }

    public String getField()
    {
        return field;
    }
}
