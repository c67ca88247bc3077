/*
 * Pairs a user name with left and right Calibration objects. Gson writes them under user_name,
 * left_calibration and right_calibration, with each calibration nested as an object. Client
 * uploads one User per request and downloads lists of them.
 */
package RenvoRia.cloud.model;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class User
{
    @SerializedName("user_name")
    public String name;

    /**
     * Either calibration may be null; by default Gson leaves null fields out of the JSON it
     * writes.
     */
    @SerializedName("left_calibration")
    public Calibration leftCalibration;

    @SerializedName("right_calibration")
    public Calibration rightCalibration;


    public User(String name, Calibration leftCalibration, Calibration rightCalibration)
    {
        this.name = name;
        this.leftCalibration = leftCalibration;
        this.rightCalibration = rightCalibration;
    }

    public Calibration getLeftCalibration()
    {
        return leftCalibration;
    }

    public String getName()
    {
        return name;
    }

    public Calibration getRightCalibration()
    {
        return rightCalibration;
    }

    public void setLeftCalibration(Calibration leftCalibration) {
        this.leftCalibration = leftCalibration;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRightCalibration(Calibration rightCalibration) {
        this.rightCalibration = rightCalibration;
    }
}
