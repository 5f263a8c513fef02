/*
 * Represents this handset in device lists, with a fixed name and an icon-choosing type.
 */
package unnamed;

class LocalDevice
{

    private final int type;

    public LocalDevice(int type)
    {
        super();
        this.type = type;
    }

    public int getType()
    {
        return this.type;
    }

    public String getDisplayName()
    {
        return "This Device";
    }

}
