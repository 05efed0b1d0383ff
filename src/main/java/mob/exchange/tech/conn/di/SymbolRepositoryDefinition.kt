package mob.exchange.tech.conn.di

import mob.exchange.tech.conn.data.repository.symbol.ISymbolRepository
import mob.exchange.tech.conn.data.repository.symbol.SymbolRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Koin definition for symbols; it builds the repository with no dependencies and ignores scope and
 * parameters.
 */
object SymbolRepositoryDefinition: (Scope, DefinitionParameters) -> ISymbolRepository {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ISymbolRepository {
        return SymbolRepository()
    }
}
