/*
 * Holds a contact's occupation profile as an id plus one nullable Integer per field of work or job
 * level, each read and written through a plain getter and setter with no checks or derived values.
 * Callers fill it field by field, and nothing in the class ties fields together or validates their
 * range.
 */
package com.zalrebex.zangi.core.model.contact;

public class ContactOccupation {

	/**
	 * The id starts at 0 rather than null, so getId returns 0 until setId is called; every other
	 * field stays null until it is set.
	 */
	private Long id = 0L;
	
	/**
	 * The Integer fields are boxed, so unset values are null, and a caller that unboxes one into
	 * an int gets a NullPointerException.
	 */
	private Integer education;
	private Integer fashion;
	private Integer film;
	private Integer finance;
	private Integer government;
	private Integer heavyIndustry;
	/**
	 * This field is reached only through getiT and setiT, so code that looks up accessors by the
	 * field's own name will not find it.
	 */
	private Integer informationTechnology;
	private Integer jobLevelBusiness;
	/**
	 * Its accessors are spelled getJobLevelProffession and setJobLevelProffession, and callers
	 * must use that spelling.
	 */
	private Integer jobLevelProfession;
	private Integer legal;
	private Integer media;
	private Integer music;
	private Integer other;
	private Integer realEstate;
	private Integer restaurants;
	private Integer services;
	private Integer sport;
	private Integer trading;
	private Integer transport;
	
	public Integer getEducation() {
		return education;
	}
	
	public Integer getFashion() {
		return fashion;
	}
	
	public Integer getFilm() {
		return film;
	}
	
	public Integer getFinance() {
		return finance;
	}
	
	public Integer getGovernment() {
		return government;
	}
	
	public Integer getHeavyIndustry() {
		return heavyIndustry;
	}
	
	public Long getId() {
        return id;
    }
	
	public Integer getJobLevelBusiness() {
		return jobLevelBusiness;
	}
	
	public Integer getJobLevelProffession() {
		return jobLevelProfession;
	}
	
	public Integer getLegal() {
		return legal;
	}
	
	public Integer getMedia() {
		return media;
	}
	
	public Integer getMusic() {
		return music;
	}
	
	public Integer getOther() {
		return other;
	}
	
	public Integer getRealEstate() {
		return realEstate;
	}
	
	public Integer getRestaurants() {
        return restaurants;
    }
	
	public Integer getServices() {
		return services;
	}
	
	public Integer getSport() {
		return sport;
	}

	public Integer getTrading() {
		return trading;
	}
	
	public Integer getTransport() {
        return transport;
    }

	public Integer getiT() {
		return informationTechnology;
	}
	
	public void setEducation(Integer education) {
		this.education = education;
	}
	
	public void setFashion(Integer fashion) {
		this.fashion = fashion;
	}
	
	public void setFilm(Integer film) {
		this.film = film;
	}
	
	public void setFinance(Integer finance) {
		this.finance = finance;
	}
	
	public void setGovernment(Integer government) {
		this.government = government;
	}
	
	public void setHeavyIndustry(Integer heavyIndustry) {
		this.heavyIndustry = heavyIndustry;
	}
	
	/**
	 * Passing null here replaces the default 0, after which getId returns null.
	 */
	public void setId(Long id) {
        this.id = id;
    }
	
	public void setJobLevelBusiness(Integer jobLevelBusiness) {
		this.jobLevelBusiness = jobLevelBusiness;
	}
	
	public void setJobLevelProffession(Integer jobLevelProffession) {
		this.jobLevelProfession = jobLevelProffession;
	}
	
	public void setLegal(Integer legal) {
		this.legal = legal;
	}
	
	public void setMedia(Integer media) {
		this.media = media;
	}
	
	public void setMusic(Integer music) {
		this.music = music;
	}
	
	public void setOther(Integer other) {
		this.other = other;
	}
	
	public void setRealEstate(Integer realEstate) {
		this.realEstate = realEstate;
	}
	
	public void setRestaurants(Integer restaurants) {
		this.restaurants = restaurants;
	}
	
	public void setServices(Integer services) {
		this.services = services;
	}
	
	public void setSport(Integer sport) {
		this.sport = sport;
	}
	
	public void setTrading(Integer trading) {
		this.trading = trading;
	}
	
	public void setTransport(Integer transport) {
		this.transport = transport;
	}
	
	public void setiT(Integer it) {
		this.informationTechnology= it;
	}
}
