/*
 * Replaces JSF's handling of queued exceptions by wrapping the handler the runtime supplies. Every
 * unhandled exception is logged. A ViewExpiredException is resolved by navigating to a new view
 * and rendering it, and its event is removed from the queue. All other events are left for the
 * wrapped handler, which handle() always calls last.
 */
package com.tallara.online.web.exception;

import com.tallara.online.web.bean.LogInBean;
import com.tallara.online.web.bean.SignUpBean;

import java.util.Iterator;

import javax.faces.FacesException;
import javax.faces.application.NavigationHandler;
import javax.faces.application.ViewExpiredException;
import javax.faces.context.ExceptionHandler;
import javax.faces.context.ExceptionHandlerWrapper;
import javax.faces.context.FacesContext;
import javax.faces.event.ExceptionQueuedEvent;
import javax.faces.event.ExceptionQueuedEventContext;

import org.apache.log4j.Logger;

public class DigiExceptionHandler extends ExceptionHandlerWrapper {

    private static final Logger log = Logger.getLogger(DigiExceptionHandler.class);

    private ExceptionHandler wrapped;

    DigiExceptionHandler(ExceptionHandler wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public ExceptionHandler getWrapped() {
        return this.wrapped;
    }

    @Override
    public void handle() throws FacesException {
        // Only the iterator's own remove() may take an event out of the queue while it is being
        // iterated.
        for (Iterator<ExceptionQueuedEvent> iterator = getUnhandledExceptionQueuedEvents().iterator(); iterator.hasNext(); ) {
            ExceptionQueuedEvent item = iterator.next();
            ExceptionQueuedEventContext context = (ExceptionQueuedEventContext) item.getSource();

            Throwable throwable = context.getException();
            log.error(throwable.getMessage(), throwable);
            if (throwable instanceof ViewExpiredException) {
                ViewExpiredException expired = (ViewExpiredException) throwable;
                String oldViewId = expired.getViewId();
                log.debug("View " + oldViewId + " expired");
                String newViewId = null;
                // For example, an expired /index.xhtml first tries
                // LogInBean.logInFromExpiredView() and stays on /index.xhtml if that gives null;
                // /signUp.xhtml works the same with the sign-up bean. Any other expired view ends
                // at /index.xhtml with a redirect.
                if ("/index.xhtml".equals(oldViewId)) {
                    log.debug("Logging in from expired view");
                    newViewId = LogInBean.logInFromExpiredView();
                    if (newViewId == null) {
                        newViewId = "/index.xhtml";
                    }
                } else if ("/signUp.xhtml".equals(oldViewId)) {
                    log.debug("Signing up from expired view");
                    newViewId = SignUpBean.signUpFromExpiredView();
                    if (newViewId == null) {
                        newViewId = "/signUp.xhtml";
                    }
                }
                if (newViewId == null) {
                    newViewId = "/index.xhtml?faces-redirect=true";
                }
                log.debug("Redirecting to " + newViewId);
                FacesContext fc = context.getContext();
                NavigationHandler nav = fc.getApplication().getNavigationHandler();

                nav.handleNavigation(fc, null, newViewId);
                // renderResponse skips the remaining lifecycle phases so the navigated view is
                // rendered directly.
                fc.renderResponse();
                // Removing the event marks it handled, so the wrapped handler below does not
                // process it again.
                iterator.remove();
            }
        }
        getWrapped().handle();
    }

}
