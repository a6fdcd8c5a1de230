/*
 * Describes a questionnaire read from JSON with Jackson: the top level holds the question screens
 * under the key "form" and the possible outcomes under "results", each screen carries its own
 * styling and list of answers, and every class is Serializable.
 */
package com.ixvibex.mynuxeacademy.bo

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonProperty

import java.io.Serializable

/**
 * JSON keys not listed here are ignored at this level and at each nested level, so extra fields in
 * the payload do not stop parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
data class Forms(
@JsonProperty("form")
val forms: List<Form>,
@JsonProperty("results")
val results: List<Result>
) : Serializable {

	@JsonIgnoreProperties(ignoreUnknown = true)
	data class Form(
	@JsonProperty("id")
	val id: Int,
	@JsonProperty("color")
	val color: String,
	@JsonProperty("textSize")
	val textSize: Float,
	@JsonProperty("question")
	val question: String,
	@JsonProperty("background")
	val background: String,
	@JsonProperty("font")
	val font: String,
	@JsonProperty("answers")
	val answers: List<Answer>) : Serializable

	@JsonIgnoreProperties(ignoreUnknown = true)
	data class Answer(
	@JsonProperty("image")
	val image: String,
	@JsonProperty("font")
	val font: String,
	@JsonProperty("color")
	val color: String,
	@JsonProperty("text")
	val text: String,
	@JsonProperty("textSize")
	val textSize: Float,
	@JsonProperty("value")
	val value: String) : Serializable


	@JsonIgnoreProperties(ignoreUnknown = true)
	data class Result(
	@JsonProperty("value")
	val value: String,
	@JsonProperty("image")
	val image: String,
	@JsonProperty("background")
	val background: String) : Serializable
}
