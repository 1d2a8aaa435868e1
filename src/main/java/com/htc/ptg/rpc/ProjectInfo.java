/*
 * Implements Parcelable so that it can travel as an intent extra, as ProjectsFragment sends it
 * under "projectInfo". The private Parcel constructor reads the six strings back in the exact
 * order writeToParcel writes them; a field added to one must be added at the same place in the
 * other, or every later field is read into the wrong slot.
 */
package com.htc.ptg.rpc;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A project the client can attach, from its list of all projects.
 */
public class ProjectInfo implements Parcelable {
    public String name = "";
    public String url = "";
    public String generalArea = "";
    public String home = "";
    public String description = "";
    public String imageUrl = "";

    public ProjectInfo() {
    }

    private ProjectInfo(Parcel in) {
        name = in.readString();
        url = in.readString();
        generalArea = in.readString();
        home = in.readString();
        description = in.readString();
        imageUrl = in.readString();
    }

    @Override
    public int describeContents() {
        // 0: the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(url);
        dest.writeString(generalArea);
        dest.writeString(home);
        dest.writeString(description);
        dest.writeString(imageUrl);
    }

    /**
     * Android looks up this static field by its name, CREATOR, to rebuild the object from a
     * parcel; newArray gives a typed array of the requested size.
     */
    public static final Parcelable.Creator<ProjectInfo> CREATOR = new Parcelable.Creator<ProjectInfo>() {
        public ProjectInfo createFromParcel(Parcel in) {
            return new ProjectInfo(in);
        }

        public ProjectInfo[] newArray(int size) {
            return new ProjectInfo[size];
        }
    };
}
