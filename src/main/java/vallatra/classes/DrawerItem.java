/*
 * Describes one row of a list, which is a normal item with name, image resource id and subtitle, a
 * spinner row, or a section title row, depending on which constructor builds it.
 */
package vallatra.classes;

/**
 * Used for navigation drawer
 *
 */
public class DrawerItem {
    String ItemName;
    String subTitle;
    /**
     * Resource id of the row's image. The spinner and title constructors set it to 0.
     */
    int imgResID;
    String title;
    boolean isSpinner;

    public DrawerItem(String itemName, int imgResID, String subTitle) {
        this.ItemName = itemName;
        this.imgResID = imgResID;
        this.subTitle = subTitle;
    }

    /**
     * Constructor for creating a spinner drawer item
     */
    public DrawerItem(boolean isSpinner) {
        // Delegation leaves name and subtitle null and the image id 0, so only the isSpinner flag
        // carries data.
        this(null,0,null);
        this.isSpinner = isSpinner;
    }

    /**
     * Constructor for creating drawer list item section title
     */
    public DrawerItem(String title) {
        // Same null and 0 defaults. Only title is filled, and isSpinner stays false.
        this(null,0,null);
        this.title = title;
    }

    public String getItemName() {
        return ItemName;
    }

    public String getItemSubTitle(){
        return this.subTitle;
    }

    public void setItemSubtitle(String subTitle){
        this.subTitle = subTitle;
    }

    public void setItemName(String ItemName) {
        this.ItemName = ItemName;
    }

    public int getImgResID() {
        return imgResID;
    }

    public void setImgResID(int imgResID) {
        this.imgResID = imgResID;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSpinner() {
        return isSpinner;
    }
}
