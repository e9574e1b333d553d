/*
 * Holds one contact's profile as a mutable bean that Jackson maps to and from JSON through its
 * getters and setters, and that Java serialization can write as a whole. The fields and accessors
 * marked @JsonIgnore hold local-only data: image paths, a key, a state code, an id and a path.
 * Jackson never writes or reads them, but Java serialization still keeps them because none is
 * transient. The other fields are plain values with no validation or cross-field logic, and the
 * only derived accessor is getDisplayName. After JSON binding the ignored fields keep their
 * declared defaults, so any code that needs them must set them separately.
 */
package com.zalrebex.zangi.core.model.contact;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class Profile implements Serializable {

    /**
     * Jackson names this property firstName from getFirstName/setFirstName, and every non-ignored
     * property here is named the same way, so renaming an accessor renames its JSON key.
     */
    private String firstName;

    /**
     * Starts null and is never written to or read from JSON; only its setter changes it, and the
     * same holds for the three path fields that follow.
     */
    @JsonIgnore
    private String smallImageAwsRemotePath = null;

    @JsonIgnore
    private String originalImageAwsRemotePath = null;

    @JsonIgnore
    private String smallFilePathInStorage = null;

    @JsonIgnore
    private String originalFilePathInStorage = null;

    /**
     * A primitive int, so it reads 0 rather than null until set; because it is JSON-ignored, a
     * profile bound from JSON also keeps 0 here.
     */
    @JsonIgnore
    private int state = 0;

    /**
     * Defaults to 0L instead of null, but the boxed type still lets setContExtId(null) store null,
     * so readers cannot assume a non-null value.
     */
    @JsonIgnore
    private Long contExtId=0L;

    /**
     * Starts as a non-null String, so getPath on a fresh instance does not return null;
     * setPath(null) can still make it null.
     */
    @JsonIgnore
    private String path = "";

    /**
     * Defaults to -1, so Jackson writes "gender":-1 for a fresh instance. JSON input that omits
     * gender leaves -1 in place, while an explicit JSON null calls setGender(null) and replaces
     * it.
     */
    private Integer gender = -1;

    private String img;

    private String nickName;



    private String lastName;

    /**
     * Set only by the one-argument constructor or setKey; JSON cannot supply it, so a profile
     * bound from JSON has a null key until code sets one.
     */
    @JsonIgnore
    private String key;

    /**
     * This and the other boxed Integer fields start null, so a property absent from JSON input
     * stays null. Under Jackson's default inclusion it is written back as an explicit null, and
     * unboxing it into an int without a null check throws NullPointerException.
     */
    private Integer income;

    private Integer privateIncome;

    private Integer relationShipStatus;

    private Integer privateStatus;

    /**
     * Held as one raw String: this class never splits, trims or checks it, and the same goes for
     * otherLanguages, expertise, hobbies and every business*Ids field.
     */
    private String languages;

    private String otherLanguages;

    private Integer privateLanguages;

    private String expertise;

    private String hobbies;

    /**
     * Primitive int, so it is 0 on a new instance and in JSON output, and never null.
     */
    private int profileMediaCount;

    /**
     * Bound by Jackson as a nested JSON object through getProduct/setProduct and null until set.
     * Nothing in this class keeps it in step with profileSubProductId.
     */
    private ProfileSubProduct product;


    private ProfileSubService service;


    private Integer privateExpertise;

    private Integer privateHobbies;

    private Integer privateNickName;

    private Integer privateLastName;

    private String description;

    private Integer privateDescription;

    private Integer privateFirstName;

    private Integer privateFirstNameAndLastName;

    private String companyName;

    private Integer privateCompanyName;

    private Integer privateGender;

    private Integer privateCountry;


    private String country;

    /**
     * products, suppliers, employees and other are boxed Integers with no range checks; they start
     * null and are written as null until set.
     */
    private Integer products;

    private Integer suppliers;

    private Integer employees;

    private Integer other;

    /**
     * Unlike the JSON-ignored image path fields, this and avatarTransferState are ordinary JSON
     * properties and start null.
     */
    private Integer imageTransferState;

    private Integer avatarTransferState;

    private String profileSnapChatLink;

    /**
     * The six private*Link fields are primitive ints, unlike the other private* fields. They read
     * 0 on a new instance and cannot hold null, so under Jackson's default settings an absent or
     * null JSON value leaves 0.
     */
    private int privateProfileSnapChatLink;

    private String profileInstagramLink;

    private int privateProfileInstagramLink;

    private String profileTwitterLink;

    private int privateProfileTwitterLink;

    private String profileLinkedinLink;

    private int privateProfileLinkedinLink;

    private String profileFaceBookLink;

    private int privateProfileFaceBookLink;

    private String profileTikTokLink;

    private int privateProfileTikTokLink;

    private Integer genderStatus;

    /**
     * These five Long ids start null and are stored independently of the nested service, product,
     * subBusiness and offer objects; setting one does not update the other.
     */
    private Long profileSubServiceId;

    private Long profileSubProductId;

    private Long profileSubServiceOfferId;

    private Long profileSubProductOfferId;

    private Long profileSubBusinessId;

    private Integer dating;

    private Integer friends;

    /**
     * Stored as one String, not a list, so Jackson by default rejects a JSON array sent for this
     * property.
     */
    private String businessIndustryIds;

    private String businessIndustryServicesIds;

    private String businessJobIds;

    private Integer privateBussinesIndustry;

    private Integer privateBussinessJob;

    private Integer offerProducts;

    private Integer offerServices;

    private Integer offerLoans;

    private Integer offerInvestment;

    private Integer offerDating;

    private String businessStatusIds;

    private String businessIncomeIds;

    private String businessHobbiesIds;

    private String businessWhatDoYouHaveOfferProductsIds;

    private String businessWhatDoYouHaveOfferServicesIds;

    private String businessWhatDoYouHaveOfferParentsIds;

    private String businessWhatAreYouLookingProductsIds;

    private String businessWhatAreYouLookingServicesIds;

    private String businessWhatAreYouLookingParentsIds;

    private Integer offerFriendShip;

    private Integer privateWhatIsBusines;

    private Integer privateWhatDoYouOffer;

    private Integer privateWhatAreYouLooking;

    /**
     * Like product and service, bound as a nested JSON object whose own type defines its fields;
     * null until set.
     */
    private ProfileSubBusiness subBusiness;

    private ProfileSubProductOffer subProductOffer;

    private ProfileSubServiceOffer subServiceOffer;

    private Integer investment;

    /**
     * The JSON key is spelled exactly investmantOpporation, following the accessor names, so
     * changing the spelling in the getter or setter changes the key that senders and readers must
     * use.
     */
    private Integer investmantOpporation;

    /**
     * Jackson needs this no-argument constructor to create an instance before it calls the
     * setters, because the one-argument constructor is excluded from JSON use.
     */
    public Profile() {
    }

    @JsonIgnore
    public Profile(String key) {
        // Sets only the key; every other field keeps its declared default, for example gender -1,
        // contExtId 0L, state 0 and a non-null path.
        this.key = key;
    }


    @JsonIgnore
    public String getPath() {
        return path;
    }

    @JsonIgnore
    public void setPath(String path) {
        this.path = path;
    }

    @JsonIgnore
    public Long getContExtId() {
        return contExtId;
    }

    @JsonIgnore
    public void setContExtId(Long contExtId) {
        this.contExtId = contExtId;
    }

    // The display name is backed by the nickname
    @JsonIgnore
    public String getDisplayName() {
        // Returns nickName as is, with no fallback to firstName or lastName, so it is null
        // whenever nickName is unset. @JsonIgnore keeps Jackson from writing a separate
        // displayName key that would duplicate nickName. With no setter, it changes only through
        // setNickName.
        return nickName;
    }

    /**
     * Returns -1 on a new instance and null after setGender(null) or a JSON null; no range is
     * enforced on stored values.
     */
    public Integer getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Null until setSmallImageAwsRemotePath runs, and never filled from JSON because the field and
     * both accessors are JSON-ignored.
     */
    @JsonIgnore
    public String getSmallImageAwsRemotePath() {
        return smallImageAwsRemotePath;
    }

    @JsonIgnore
    public void setSmallImageAwsRemotePath(String smallImageAwsRemotePath) {
        this.smallImageAwsRemotePath = smallImageAwsRemotePath;
    }

    @JsonIgnore
    public String getOriginalImageAwsRemotePath() {
        return originalImageAwsRemotePath;
    }

    @JsonIgnore
    public void setOriginalImageAwsRemotePath(String originalImageAwsRemotePath) {
        this.originalImageAwsRemotePath = originalImageAwsRemotePath;
    }

    @JsonIgnore
    public String getSmallFilePathInStorage() {
        return smallFilePathInStorage;
    }

    @JsonIgnore
    public void setSmallFilePathInStorage(String smallFilePathInStorage) {
        this.smallFilePathInStorage = smallFilePathInStorage;
    }

    @JsonIgnore
    public String getOriginalFilePathInStorage() {
        return originalFilePathInStorage;
    }

    @JsonIgnore
    public void setOriginalFilePathInStorage(String originalFilePathInStorage) {
        this.originalFilePathInStorage = originalFilePathInStorage;
    }

    @JsonIgnore
    public int getState() {
        return state;
    }

    @JsonIgnore
    public void setState(int state) {
        this.state = state;
    }

    @JsonIgnore
    public String getKey() {
        return key;
    }

    @JsonIgnore
    public void setKey(String key) {
        this.key = key;
    }

    public Integer getIncome() {
        return income;
    }

    public void setIncome(Integer income) {
        this.income = income;
    }

    public Integer getPrivateIncome() {
        return privateIncome;
    }

    public void setPrivateIncome(Integer privateIncome) {
        this.privateIncome = privateIncome;
    }

    public Integer getRelationShipStatus() {
        return relationShipStatus;
    }

    public void setRelationShipStatus(Integer relationShipStatus) {
        this.relationShipStatus = relationShipStatus;
    }

    public Integer getGenderStatus() {
        return genderStatus;
    }

    public void setGenderStatus(Integer genderStatus) {
        this.genderStatus = genderStatus;
    }

    public Integer getPrivateStatus() {
        return privateStatus;
    }

    public void setPrivateStatus(Integer privateStatus) {
        this.privateStatus = privateStatus;
    }

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public String getExpertise() {
        return expertise;
    }

    public void setExpertise(String expertise) {
        this.expertise = expertise;
    }

    public String getHobbies() {
        return hobbies;
    }

    public void setHobbies(String hobbies) {
        this.hobbies = hobbies;
    }

    public int getProfileMediaCount() {
        return profileMediaCount;
    }

    public void setProfileMediaCount(int profileMediaCount) {
        this.profileMediaCount = profileMediaCount;
    }

    public Integer getEmployees() {
        return employees;
    }

    public void setEmployees(Integer employees) {
        this.employees = employees;
    }

    /**
     * Returns the stored reference itself, so changes a caller makes to the returned
     * ProfileSubService show up in this profile.
     */
    public ProfileSubService getService() {
        return service;
    }

    public void setService(ProfileSubService service) {
        this.service = service;
    }


    public Integer getOther() {
        return other;
    }

    public void setOther(Integer other) {
        this.other = other;
    }


    public Integer getPrivateExpertise() {
        return privateExpertise;
    }

    public void setPrivateExpertise(Integer privateExpertise) {
        this.privateExpertise = privateExpertise;
    }

    public Integer getPrivateHobbies() {
        return privateHobbies;
    }

    public void setPrivateHobbies(Integer privateHobbies) {
        this.privateHobbies = privateHobbies;
    }

    public Integer getPrivateNickName() {
        return privateNickName;
    }

    public void setPrivateNickName(Integer privateNickName) {
        this.privateNickName = privateNickName;
    }

    public Integer getPrivateLastName() {
        return privateLastName;
    }

    public void setPrivateLastName(Integer privateLastName) {
        this.privateLastName = privateLastName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getPrivateDescription() {
        return privateDescription;
    }

    public void setPrivateDescription(Integer privateDescription) {
        this.privateDescription = privateDescription;
    }

    public Integer getPrivateFirstName() {
        return privateFirstName;
    }

    public void setPrivateFirstName(Integer privateFirstName) {
        this.privateFirstName = privateFirstName;
    }

    public Integer getPrivateFirstNameAndLastName() {
        return privateFirstNameAndLastName;
    }

    public void setPrivateFirstNameAndLastName(Integer privateFirstNameAndLastName) {
        this.privateFirstNameAndLastName = privateFirstNameAndLastName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Integer getPrivateCompanyName() {
        return privateCompanyName;
    }

    public void setPrivateCompanyName(Integer privateCompanyName) {
        this.privateCompanyName = privateCompanyName;
    }

    public Integer getPrivateGender() {
        return privateGender;
    }

    public void setPrivateGender(Integer privateGender) {
        this.privateGender = privateGender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public Integer getPrivateCountry() {
        return privateCountry;
    }

    public void setPrivateCountry(Integer privateCountry) {
        this.privateCountry = privateCountry;
    }

    public Integer getImageTransferState() {
        return imageTransferState;
    }

    public void setImageTransferState(Integer imageTransferState) {
        this.imageTransferState = imageTransferState;
    }

    public Integer getAvatarTransferState() {
        return avatarTransferState;
    }

    public void setAvatarTransferState(Integer avatarTransferState) {
        this.avatarTransferState = avatarTransferState;
    }

    public String getProfileSnapChatLink() {
        return profileSnapChatLink;
    }

    public void setProfileSnapChatLink(String profileSnapChatLink) {
        this.profileSnapChatLink = profileSnapChatLink;
    }

    public int getPrivateProfileSnapChatLink() {
        return privateProfileSnapChatLink;
    }

    public void setPrivateProfileSnapChatLink(int privateProfileSnapChatLink) {
        this.privateProfileSnapChatLink = privateProfileSnapChatLink;
    }

    public String getProfileInstagramLink() {
        return profileInstagramLink;
    }

    public void setProfileInstagramLink(String profileInstagramLink) {
        this.profileInstagramLink = profileInstagramLink;
    }

    public int getPrivateProfileInstagramLink() {
        return privateProfileInstagramLink;
    }

    public void setPrivateProfileInstagramLink(int privateProfileInstagramLink) {
        this.privateProfileInstagramLink = privateProfileInstagramLink;
    }

    public String getProfileTwitterLink() {
        return profileTwitterLink;
    }

    public void setProfileTwitterLink(String profileTwitterLink) {
        this.profileTwitterLink = profileTwitterLink;
    }

    public int getPrivateProfileTwitterLink() {
        return privateProfileTwitterLink;
    }

    public void setPrivateProfileTwitterLink(int privateProfileTwitterLink) {
        this.privateProfileTwitterLink = privateProfileTwitterLink;
    }

    public String getProfileLinkedinLink() {
        return profileLinkedinLink;
    }

    public void setProfileLinkedinLink(String profileLinkedinLink) {
        this.profileLinkedinLink = profileLinkedinLink;
    }

    public int getPrivateProfileLinkedinLink() {
        return privateProfileLinkedinLink;
    }

    public void setPrivateProfileLinkedinLink(int privateProfileLinkedinLink) {
        this.privateProfileLinkedinLink = privateProfileLinkedinLink;
    }

    public String getProfileFaceBookLink() {
        return profileFaceBookLink;
    }

    public void setProfileFaceBookLink(String profileFaceBookLink) {
        this.profileFaceBookLink = profileFaceBookLink;
    }

    public int getPrivateProfileFaceBookLink() {
        return privateProfileFaceBookLink;
    }

    public void setPrivateProfileFaceBookLink(int privateProfileFaceBookLink) {
        this.privateProfileFaceBookLink = privateProfileFaceBookLink;
    }



    public String getProfileTikTokLink() {
        return profileTikTokLink;
    }

    public void setProfileTikTokLink(String profileTikTokLink) {
        this.profileTikTokLink = profileTikTokLink;
    }

    public int getPrivateProfileTikTokLink() {
        return privateProfileTikTokLink;
    }

    public void setPrivateProfileTikTokLink(int privateProfileTikTokLink) {
        this.privateProfileTikTokLink = privateProfileTikTokLink;
    }

    public Long getProfileSubServiceId() {
        return profileSubServiceId;
    }

    public void setProfileSubServiceId(Long profileSubServiceId) {
        this.profileSubServiceId = profileSubServiceId;
    }

    public Long getProfileSubProductId() {
        return profileSubProductId;
    }

    public void setProfileSubProductId(Long profileSubProductId) {
        this.profileSubProductId = profileSubProductId;
    }

    public Long getProfileSubServiceOfferId() {
        return profileSubServiceOfferId;
    }

    public void setProfileSubServiceOfferId(Long profileSubServiceOfferId) {
        this.profileSubServiceOfferId = profileSubServiceOfferId;
    }

    public Long getProfileSubProductOfferId() {
        return profileSubProductOfferId;
    }

    public void setProfileSubProductOfferId(Long profileSubProductOfferId) {
        this.profileSubProductOfferId = profileSubProductOfferId;
    }

    public Long getProfileSubBusinessId() {
        return profileSubBusinessId;
    }

    public void setProfileSubBusinessId(Long profileSubBusinessId) {
        this.profileSubBusinessId = profileSubBusinessId;
    }

    public Integer getDating() {
        return dating;
    }

    public void setDating(Integer dating) {
        this.dating = dating;
    }

    public Integer getFriends() {
        return friends;
    }

    public void setFriends(Integer friends) {
        this.friends = friends;
    }

    public String getBusinessIndustryIds() {
        return businessIndustryIds;
    }

    public void setBusinessIndustryIds(String businessIndustryIds) {
        this.businessIndustryIds = businessIndustryIds;
    }

    public String getBusinessIndustryServicesIds() {
        return businessIndustryServicesIds;
    }

    public void setBusinessIndustryServicesIds(String businessIndustryServicesIds) {
        this.businessIndustryServicesIds = businessIndustryServicesIds;
    }

    public String getBusinessJobIds() {
        return businessJobIds;
    }

    public void setBusinessJobIds(String businessJobIds) {
        this.businessJobIds = businessJobIds;
    }

    public Integer getPrivateBussinesIndustry() {
        return privateBussinesIndustry;
    }

    public void setPrivateBussinesIndustry(Integer privateBussinesIndustry) {
        this.privateBussinesIndustry = privateBussinesIndustry;
    }

    public Integer getPrivateBussinessJob() {
        return privateBussinessJob;
    }

    public void setPrivateBussinessJob(Integer privateBussinessJob) {
        this.privateBussinessJob = privateBussinessJob;
    }

    public Integer getProducts() {
        return products;
    }

    public void setProducts(Integer products) {
        this.products = products;
    }

    public Integer getSuppliers() {
        return suppliers;
    }

    public void setSuppliers(Integer suppliers) {
        this.suppliers = suppliers;
    }

    public Integer getOfferProducts() {
        return offerProducts;
    }

    public void setOfferProducts(Integer offerProducts) {
        this.offerProducts = offerProducts;
    }

    public Integer getOfferServices() {
        return offerServices;
    }

    public void setOfferServices(Integer offerServices) {
        this.offerServices = offerServices;
    }

    public Integer getOfferLoans() {
        return offerLoans;
    }

    public void setOfferLoans(Integer offerLoans) {
        this.offerLoans = offerLoans;
    }

    public Integer getOfferInvestment() {
        return offerInvestment;
    }

    public void setOfferInvestment(Integer offerInvestment) {
        this.offerInvestment = offerInvestment;
    }

    public Integer getOfferDating() {
        return offerDating;
    }

    public void setOfferDating(Integer offerDating) {
        this.offerDating = offerDating;
    }

    public String getBusinessStatusIds() {
        return businessStatusIds;
    }

    public void setBusinessStatusIds(String businessStatusIds) {
        this.businessStatusIds = businessStatusIds;
    }

    public String getBusinessIncomeIds() {
        return businessIncomeIds;
    }

    public void setBusinessIncomeIds(String businessIncomeIds) {
        this.businessIncomeIds = businessIncomeIds;
    }

    public String getBusinessHobbiesIds() {
        return businessHobbiesIds;
    }

    public void setBusinessHobbiesIds(String businessHobbiesIds) {
        this.businessHobbiesIds = businessHobbiesIds;
    }

    public Integer getOfferFriendShip() {
        return offerFriendShip;
    }

    public void setOfferFriendShip(Integer offerFriendShip) {
        this.offerFriendShip = offerFriendShip;
    }

    public Integer getPrivateWhatIsBusines() {
        return privateWhatIsBusines;
    }

    public void setPrivateWhatIsBusines(Integer privateWhatIsBusines) {
        this.privateWhatIsBusines = privateWhatIsBusines;
    }

    public Integer getPrivateWhatDoYouOffer() {
        return privateWhatDoYouOffer;
    }

    public void setPrivateWhatDoYouOffer(Integer privateWhatDoYouOffer) {
        this.privateWhatDoYouOffer = privateWhatDoYouOffer;
    }

    public Integer getPrivateWhatAreYouLooking() {
        return privateWhatAreYouLooking;
    }

    public void setPrivateWhatAreYouLooking(Integer privateWhatAreYouLooking) {
        this.privateWhatAreYouLooking = privateWhatAreYouLooking;
    }

    public String getBusinessWhatDoYouHaveOfferProductsIds() {
        return businessWhatDoYouHaveOfferProductsIds;
    }

    public void setBusinessWhatDoYouHaveOfferProductsIds(String businessWhatDoYouHaveOfferProductsIds) {
        this.businessWhatDoYouHaveOfferProductsIds = businessWhatDoYouHaveOfferProductsIds;
    }

    public String getBusinessWhatDoYouHaveOfferServicesIds() {
        return businessWhatDoYouHaveOfferServicesIds;
    }

    public void setBusinessWhatDoYouHaveOfferServicesIds(String businessWhatDoYouHaveOfferServicesIds) {
        this.businessWhatDoYouHaveOfferServicesIds = businessWhatDoYouHaveOfferServicesIds;
    }

    public String getBusinessWhatDoYouHaveOfferParentsIds() {
        return businessWhatDoYouHaveOfferParentsIds;
    }

    public void setBusinessWhatDoYouHaveOfferParentsIds(String businessWhatDoYouHaveOfferParentsIds) {
        this.businessWhatDoYouHaveOfferParentsIds = businessWhatDoYouHaveOfferParentsIds;
    }

    public String getBusinessWhatAreYouLookingProductsIds() {
        return businessWhatAreYouLookingProductsIds;
    }

    public void setBusinessWhatAreYouLookingProductsIds(String businessWhatAreYouLookingProductsIds) {
        this.businessWhatAreYouLookingProductsIds = businessWhatAreYouLookingProductsIds;
    }

    public String getBusinessWhatAreYouLookingServicesIds() {
        return businessWhatAreYouLookingServicesIds;
    }

    public void setBusinessWhatAreYouLookingServicesIds(String businessWhatAreYouLookingServicesIds) {
        this.businessWhatAreYouLookingServicesIds = businessWhatAreYouLookingServicesIds;
    }

    public String getBusinessWhatAreYouLookingParentsIds() {
        return businessWhatAreYouLookingParentsIds;
    }

    public void setBusinessWhatAreYouLookingParentsIds(String businessWhatAreYouLookingParentsIds) {
        this.businessWhatAreYouLookingParentsIds = businessWhatAreYouLookingParentsIds;
    }

    /**
     * Returns the stored reference, null until set; it is not derived from profileSubBusinessId.
     */
    public ProfileSubBusiness getSubBusiness() {
        return subBusiness;
    }

    public void setSubBusiness(ProfileSubBusiness subBusiness) {
        this.subBusiness = subBusiness;
    }

    public ProfileSubProductOffer getSubProductOffer() {
        return subProductOffer;
    }

    public void setSubProductOffer(ProfileSubProductOffer subProductOffer) {
        this.subProductOffer = subProductOffer;
    }

    public ProfileSubServiceOffer getSubServiceOffer() {
        return subServiceOffer;
    }

    public void setSubServiceOffer(ProfileSubServiceOffer subServiceOffer) {
        this.subServiceOffer = subServiceOffer;
    }

    public Integer getInvestment() {
        return investment;
    }

    public void setInvestment(Integer investment) {
        this.investment = investment;
    }

    public Integer getInvestmantOpporation() {
        return investmantOpporation;
    }

    public void setInvestmantOpporation(Integer investmantOpporation) {
        this.investmantOpporation = investmantOpporation;
    }

    /**
     * Returns the live nested object, or null when no product was set and the bound JSON carried
     * none.
     */
    public ProfileSubProduct getProduct() {
        return product;
    }

    public void setProduct(ProfileSubProduct product) {
        this.product = product;
    }

    public String getOtherLanguages() {
        return otherLanguages;
    }

    public void setOtherLanguages(String otherLanguages) {
        this.otherLanguages = otherLanguages;
    }

    /**
     * Returns null until set, like the other boxed private* getters; unlike the int-typed
     * private*Link getters, callers must handle null before unboxing.
     */
    public Integer getPrivateLanguages() {
        return privateLanguages;
    }

    public void setPrivateLanguages(Integer privateLanguages) {
        this.privateLanguages = privateLanguages;
    }
}
