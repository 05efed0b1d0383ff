/*
 * Koin definition that builds a CameraViewModel. It ignores both the scope and the definition
 * parameters, because the constructor takes no arguments.
 */
package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.ui.camera.CameraViewModel

import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object CameraViewModelDefinition : Function2<Scope, DefinitionParameters, CameraViewModel> {
    override fun invoke(scope: Scope, params: DefinitionParameters): CameraViewModel =
        CameraViewModel()
}
