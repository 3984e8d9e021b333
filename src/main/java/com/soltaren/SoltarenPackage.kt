/*
 * Lists the app's own React Native modules: the leveller, other sounds and calls. It has no view
 * managers.
 */
package com.soltaren

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import com.soltaren.platform.CallsModule
import com.soltaren.platform.LevellerModule
import com.soltaren.platform.OtherSoundsModule

/** The app's own native modules for JS. */
class SoltarenPackage : ReactPackage {
    /**
     * Every call builds new instances. Building a CallsModule makes it the receiver of call
     * events, so the newest set wins. JS reaches them as SoltarenLeveller, SoltarenOtherSounds and
     * SoltarenCalls.
     */
    override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
        listOf(LevellerModule(ctx), OtherSoundsModule(ctx), CallsModule(ctx))

    override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
