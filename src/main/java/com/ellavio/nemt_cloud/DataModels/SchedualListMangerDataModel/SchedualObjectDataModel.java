package com.ellavio.nemt_cloud.DataModels.SchedualListMangerDataModel;

/**
 * A trip of the driver's schedule, as the server's JSON gives it (filled by Gson).
 */
public class SchedualObjectDataModel {
    public String tdid;
    public String status;
    public String WaitTime;
    public String cluster_id;
    public String drp_add;
    public String pck_add;
    public String trip_user;
    public String picklocation;
    public String pck_time;
}
