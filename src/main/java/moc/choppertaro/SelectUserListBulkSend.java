/*
 * Value holder for one bulk-send user-list row: an image, the target's ID, name and board message,
 * set once in the constructor and read through getters.
 */
package moc.choppertaro;

import android.graphics.drawable.Drawable;

public class SelectUserListBulkSend {
    private Drawable img;
    private String targetID;
    private String TargetNaame;
    private String TargetBoardMsg;

    public SelectUserListBulkSend(Drawable imgs, String targetID, String TargetNaame, String TargetBoardMsg) {
        this.img = imgs;
        this.targetID = targetID;
        this.TargetNaame = TargetNaame;
        this.TargetBoardMsg = TargetBoardMsg;
    }

    public Drawable getImgs() {
        return img;
    }
    public String getTargetID() {
        return targetID;
    }
    public String getTargetNaame() {
        return TargetNaame;
    }
    public String getTargetBoardMsg() {
        return TargetBoardMsg;
    }
}
