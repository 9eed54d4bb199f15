/*
 * PosRepository's hook to the fail-closed fiscal test bridge, kept in its own file: FiscalPosBridge
 * refuses construction and stays out of the build with the readers it uses, while the rest of
 * PosRepository is built.
 */
package sa.zalmetra.pos.data

import sa.zalmetra.pos.fiscal.FiscalPosBridge

// Each call builds a new bridge over the same database.
internal fun PosRepository.fiscalTestOperations(): FiscalPosBridge = FiscalPosBridge(database)
