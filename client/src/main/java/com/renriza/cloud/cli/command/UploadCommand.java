/*
 * Sends the prepared job to the Controller as a multipart POST to /v2/job and stores the returned
 * token in jobRetrieveData for later status commands. The form carries the job zip file, user and
 * SCA details, and the SCA arguments as one string. It also carries SSC upload details in
 * SSC_UPLOAD mode and optional settings only when they are set. Failures reading the zip size, the
 * authentication token or the Controller's reply become CommandExceptions.
 */
package com.renriza.cloud.cli.command;

import com.renriza.cloud.cli.bean.JobMode;
import com.renriza.cloud.cli.exceptions.ClientFatalException;
import com.renriza.cloud.cli.exceptions.CommandException;
import com.renriza.cloud.cli.exceptions.ControllerResponseException;
import com.renriza.cloud.cli.util.ClientVersionUtil;
import com.renriza.cloud.shared.bean.TokenResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Service
public class UploadCommand
    extends AbstractClientCommand
{
    @Override
    public void execute()
        throws CommandException
    {
        super.execute();
        
        System.out.println("Uploading job...");
        
        // LinkedMultiValueMap keeps parts in insertion order and lets one name hold several
        // values.
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        
        // The zip is sent as a file part; its size is read only for the log line below.
        Resource zipFile = new FileSystemResource(jobStartData.getJobZipFile());
        parts.add("zipFile", zipFile);
        parts.add("username", jobStartData.getUsername());
        if (jobStartData.getEmail() != null) {
            parts.add("email", jobStartData.getEmail());
        }
        parts.add("scaVersion", jobStartData.getScaVersion());
        
        // Quote arguments that contain spaces
        List<String> scaArgs = jobStartData.getScaArgs().stream()
                .map(arg -> arg.contains(" ") ? "\"" + arg + "\"" : arg)
                .collect(Collectors.toList());
        // After quoting, the arguments are joined by single spaces, so a and b c become a "b c".
        // An option's several values were joined into one token earlier, so they are quoted here.
        parts.add("scaRuntimeArgs", String.join(" ", scaArgs));
        
        // In SSC upload mode pvId takes precedence, and project name and version are sent only
        // when it is null. The upload token is sent in both cases.
        if ( jobStartData.getMode() == JobMode.SSC_UPLOAD )
        {
            if ( jobStartData.getPvId() != null )
            {   
                parts.add("pvId", jobStartData.getPvId());
            }
            else
            {   
                parts.add("projectName", jobStartData.getProjectName());
                parts.add("projectVersion", jobStartData.getProjectVersion());
            }
            parts.add("uploadToken", jobStartData.getUploadToken());
        }
        
        // Optional parts are omitted when null, and non-string values are sent as their toString
        // text.
        if ( jobStartData.getBuildId() != null )
        {   
            parts.add("buildId", jobStartData.getBuildId());
        }
        if ( jobStartData.getPoolUuid() != null )
        {   
            parts.add("poolUuid", jobStartData.getPoolUuid().toString());
        }  
        if ( jobStartData.getJobType() != null )
        {   
            parts.add("jobType", jobStartData.getJobType().toString());
        }
        if ( jobStartData.isDotNetRequired() != null )
        {
            parts.add("dotNetRequired", jobStartData.isDotNetRequired().toString());
        }
        if ( jobStartData.getDotNetFrameworkWebProject() != null )
        {
            parts.add("dotNetFrameworkWebProject", jobStartData.getDotNetFrameworkWebProject().toString());
        }
        
        parts.add("clientVersion", ClientVersionUtil.getVersion());
        
        if ( jobStartData.getScanTimeout() != null )
        {
            parts.add("scanTimeout", jobStartData.getScanTimeout().toString());
        }
        // Unlike the null checks around it, the SSC FPR name is also omitted when it is empty or
        // whitespace.
        if ( StringUtils.isNotBlank(jobStartData.getFprNameOnSSC()) ) {
            parts.add("fprNameOnSsc", jobStartData.getFprNameOnSSC());
        }
        if ( jobStartData.getDiagnosisEnabled() != null )
        {
            parts.add("enableDiagnosis", jobStartData.getDiagnosisEnabled().toString());
        }
        if ( jobStartData.getRequiredOs() != null ) 
        {
            parts.add("requiredOs", jobStartData.getRequiredOs().toString());
        }
        if ( jobStartData.getIsCobolProject() != null ) 
        {
            parts.add("isCobolProject", jobStartData.getIsCobolProject().toString());
        }
        if ( jobStartData.getDisallowReplacement() != null ) 
        {
            parts.add("disallowReplacement", jobStartData.getDisallowReplacement().toString());
        }
        
        try
        {
            // contentLength reads the file size and throws IOException if the zip cannot be read,
            // which is reported below.
            log.info("Uploading " + zipFile.contentLength() + " byte file");
            HttpEntity<MultiValueMap<String, Object>> entity =
                new HttpEntity<>(parts, getCommonHeaders());
            
            TokenResponse tokenResponse = 
                callController("/v2/job", HttpMethod.POST, entity, TokenResponse.class);
            
            // The token identifies the job for later status and block commands. Any details
            // message from the Controller is shown as well.
            String token = tokenResponse.getToken();
            jobRetrieveData.setToken(token);
            
            String message = "Submitted job and received token:  " + token;
            System.out.println(message);
            log.info(message);
            if (StringUtils.isNotBlank(tokenResponse.getDetailsMessage())) {
                System.out.println(tokenResponse.getDetailsMessage());
                log.info(tokenResponse.getDetailsMessage());
            }
        }
        catch ( IOException ioe )
        {
            throwCommandException("Error reading content length of uploaded zip file", ioe);
        }
        catch ( ClientFatalException cfe ) 
        {
            throwCommandException("Error reading authentication token", cfe);
        }
        catch ( ControllerResponseException e )
        {
            throwCommandException("Uploading of job to Controller failed with error", e);
        }
        
    }
}
