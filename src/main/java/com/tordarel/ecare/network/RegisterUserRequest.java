/*
 * Plain holder for the fields of a user registration; hasPassProvided starts false.
 */
package com.tordarel.ecare.network;

public class RegisterUserRequest {

    public String username;
    public String password;
    public String msisdn;
    public String firstName;
    public String lastName;
    public String email;
    public boolean hasPassProvided = false;

}
