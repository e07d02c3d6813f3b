/*
 * Keeps one SchedualObjectDataModel in a lazily created process-wide instance, so any code can
 * store it through getInstance and another part read it back; the value is null until set and
 * stays until replaced.
 */
package com.ellavio.nemt_cloud.SingletonClasses;

import com.ellavio.nemt_cloud.DataModels.SchedualListMangerDataModel.SchedualObjectDataModel;

public class CallDetailSingleton {
    private  static  CallDetailSingleton callDetailSingleton;
    private SchedualObjectDataModel schedualObjectDataModel;
    private CallDetailSingleton()
    {

    }
    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static CallDetailSingleton getInstance() {
        if(callDetailSingleton==null)
        {
            callDetailSingleton=new CallDetailSingleton();
        }
        return  callDetailSingleton;
    }
    public void setSchedualObjectDataModel(SchedualObjectDataModel schedualObjectDataModel)
    {
        this.schedualObjectDataModel=schedualObjectDataModel;
    }
    public SchedualObjectDataModel getSchedualObjectDataModel()
    {
        return schedualObjectDataModel;
    }
}
