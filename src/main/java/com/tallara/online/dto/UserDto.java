/*
 * Carries a user's contact details and a code as six strings set once by the constructor, with no
 * setters.
 */
package com.tallara.online.dto;

public class UserDto {
    private String firstName;
    private String lastName;
    private String email;
    private String phoneNumber;
    private String company;
    private String code;

    public UserDto(String firstName, String lastName, String email, String phoneNumber, String company, String code) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.company = company;
        this.code = code;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getCompany() {
        return company;
    }

    public String getCode() {
        return code;
    }

    /**
     * Renders each field on its own line as label and value in constructor order, every line
     * ending in a newline; null fields print as "null", so a missing company yields "Company:
     * null".
     */
    @Override
    public String toString() {
        return "First name: " + firstName + "\n" +
                "Last name: " + lastName + "\n" +
                "Email: " + email + "\n" +
                "Phone number: " + phoneNumber + "\n" +
                "Company: " + company + "\n" +
                "Code: " + code + "\n";
    }

}
