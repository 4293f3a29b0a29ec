/*
 * Captures the generic type Gson needs to deserialize a driver profile.
 */
package bj.aiwibi.livreur

import com.google.gson.reflect.TypeToken

private class DriverProfileType : TypeToken<DriverProfile>()
