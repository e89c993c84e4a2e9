/*
 * Factory that JSF uses to obtain exception handlers: each call wraps the handler from the wrapped
 * factory in a new DigiExceptionHandler, keeping the default behaviour for everything it passes
 * on.
 */
package com.tallara.online.web.exception;

import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExceptionHandlerFactory;

public class DigiExceptionHandlerFactory extends ExceptionHandlerFactory {

    private ExceptionHandlerFactory wrappedFactory;

    public DigiExceptionHandlerFactory(ExceptionHandlerFactory wrapped) {
        this.wrappedFactory = wrapped;
    }

    @Override
    public ExceptionHandler getExceptionHandler() {
        ExceptionHandler superExceptionHandler = wrappedFactory.getExceptionHandler();
        return new DigiExceptionHandler(superExceptionHandler);
    }

}
