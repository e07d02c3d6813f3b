package com.ellavio.nemt_cloud.DataModels;

/**
 * A vehicle of the dispatch domain, as the server's vehicle list gives it (filled by Gson).
 */
public class VehicleObjectDataModel {
    public String id;
    public String vname;
    public String vnumber;
}
