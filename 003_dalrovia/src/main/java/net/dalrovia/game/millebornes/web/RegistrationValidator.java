package net.dalrovia.game.millebornes.web;

import net.dalrovia.game.millebornes.web.controller.dto.Registration;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Validates Registration forms. Email, nickName and password are each checked on their own, so one
 * call can report up to three "error.not-specified" errors. StringUtils.isEmpty treats both null
 * and "" as missing.
 */
public class RegistrationValidator implements Validator {

    @SuppressWarnings("unchecked")
    public boolean supports(Class clazz) {
        return Registration.class.equals(clazz);
    }

    public void validate(Object object, Errors errors) {
        Registration user = (Registration) object;
        // A null object is reported as a single error on the "user" field.
        if (user == null) {
            errors.rejectValue("user", "error.not-specified", null, "Value required.");
        } else {
            if (StringUtils.isEmpty(user.getEmail())) {
                errors.rejectValue("email", "error.not-specified", null, "Value required.");
            }
            if (StringUtils.isEmpty(user.getNickName())) {
                errors.rejectValue("nickName", "error.not-specified", null, "Value required.");
            }
            if (StringUtils.isEmpty(user.getPassword())) {
                errors.rejectValue("password", "error.not-specified", null, "Value required.");
            }
        }
    }

}
