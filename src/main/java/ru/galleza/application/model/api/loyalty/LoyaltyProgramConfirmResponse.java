package ru.galleza.application.model.api.loyalty;

/**
 * Declares no fields or methods; mapped replies keep no data.
 */
public class LoyaltyProgramConfirmResponse {
}
