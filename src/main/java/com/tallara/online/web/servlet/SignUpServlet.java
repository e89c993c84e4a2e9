/*
 * Accepts a posted sign-up form and copies the email, password and subscribe flag into a
 * SignUpBean. The sign-up itself is left to that bean. The browser then goes to the document list
 * on success, or back to the sign-up page otherwise.
 */
package com.tallara.online.web.servlet;

import com.tallara.online.web.bean.SignUpBean;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SignUpServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(SignUpServlet.class);

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        try {
            final String email = req.getParameter("email");
            final String password = req.getParameter("password");
            final String subscribe = req.getParameter("subscribe");

            SignUpBean signUpBean = new SignUpBean();
            signUpBean.setEmail(email);
            signUpBean.setPassword(password);
            // Any non-blank subscribe value, such as "on", counts as opting in; a missing or blank
            // value means no.
            signUpBean.setSubscribe(StringUtils.isNotBlank(subscribe));

            final HttpSession session = req.getSession();
            // The bean is stored before doSignUp runs, so it is in the session under signUpBean
            // whichever page is shown next.
            session.setAttribute("signUpBean", signUpBean);

            final boolean result = signUpBean.doSignUp(req);
            if (result) {
                resp.sendRedirect("documentList.xhtml");
            } else {
                resp.sendRedirect("signUp.xhtml");
            }
        } catch (Exception ex) {
            logger.error("Failed to sign up user", ex);
            throw new ServletException(ex);
        }
    }
}
