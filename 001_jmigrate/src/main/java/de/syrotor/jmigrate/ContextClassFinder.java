package de.syrotor.jmigrate;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Finds the context class by analyzing our transaction executor method which was passed to us.
 * We need to do this trick in order to check that migrations accept the right class in Migration.migrate(C context)
 * @param <C> The context class
 */
class ContextClassFinder<C> {

    private TransactionExecutor<C> transactionExecutor;

    ContextClassFinder(TransactionExecutor<C> transactionExecutor) {
        this.transactionExecutor = transactionExecutor;
    }

    Class<C> findContextClass() {
        // Uses the first public method named execute. Its generic parameter must be Command<X>
        // with X a plain class, otherwise construction fails.
        for (Method method : transactionExecutor.getClass().getMethods()) {
            if (method.getName().equals("execute")) {
                return getExecuteParameterClass(method);
            }
        }
        return panicMissingContextClass();
    }

    @SuppressWarnings("unchecked")
    private Class<C> getExecuteParameterClass(Method method) {
        Type[] types = validateExecuteParameter(method);
        return (Class<C>) types[0];
    }

    private Type[] validateExecuteParameter(Method method) {
        Type[] parameterTypes = method.getGenericParameterTypes();
        // Every check throws, because panicMissingContextClass never returns normally.
        if (parameterTypes.length != 1)
            panicMissingContextClass();
        if (!(parameterTypes[0] instanceof ParameterizedType))
            panicMissingContextClass();
        Type[] types = ((ParameterizedType) parameterTypes[0]).getActualTypeArguments();
        if (types.length != 1)
            panicMissingContextClass();
        // Rejects type variables and wildcards, since only a concrete class can be checked against
        // migrate.
        if (!(types[0] instanceof Class))
            panicMissingContextClass();

        return types;
    }

    private Class<C> panicMissingContextClass() {
        throw new MigrationException("Could not find context class in " + transactionExecutor);
    }

}
