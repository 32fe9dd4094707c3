/*
 * Value holder for one user-list row: an image, the target's ID, name and board message, and a
 * profile bitmap.
 */
package moc.choppertaro;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class Memo {
    private Drawable img;
    private String targetID;
    private String TargetNaame;
    private String TargetBoardMsg;
    private Bitmap TargetProfImg;

    /**
     * All five values are stored as given, with no copying or null checks, and are exposed only
     * through getters.
     */
    public Memo(Drawable imgs,String targetID,String TargetNaame,String TargetBoardMsg,Bitmap TargetProfImg) {
        this.img = imgs;
        this.targetID = targetID;
        this.TargetNaame = TargetNaame;
        this.TargetBoardMsg = TargetBoardMsg;
        this.TargetProfImg = TargetProfImg;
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
    public Bitmap getTargetProfImg(){return TargetProfImg;}
}
